package com.normenex.app.reporting

/**
 * Outcome of connecting this device to the NormeNex server; cloudConnectionMessage gives each one
 * its text.
 */
enum class EnrollmentResult {
    SUCCESS,
    RATE_LIMITED,
    DEVICE_REVOKED,
    IDENTITY_ERROR,
    NETWORK_ERROR,
    SERVER_NOT_CONFIGURED,
    INVALID_CODE,
}
