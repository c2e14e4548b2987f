/*
 * Declares four risk levels, listed from CLEAR up to CRITICAL.
 */
package com.normenex.app.risk

enum class RiskLevel {
    CLEAR,
    CAUTION,
    HIGH,
    CRITICAL,
}
