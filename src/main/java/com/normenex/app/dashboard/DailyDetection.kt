/*
 * Pairs a text label with a detection count, compared by value.
 */
package com.normenex.app.dashboard

data class DailyDetection(
    val label: String,
    val count: Int,
)
