/*
 * Names the two kinds of report a detection can carry.
 */
package com.normenex.app.dashboard

enum class DetectionReportType {
    FALSE_POSITIVE,
    PHISHING,
}
