/*
 * Lists the two delivery states a DetectionEvent's report can have.
 */
package com.normenex.app.dashboard

enum class ReportDeliveryState {
    PENDING,
    SENT,
}
