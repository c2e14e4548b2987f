/*
 * Uploads pending detection reports to a reports API in the background. enqueuePending checks
 * enrollment and claims an atomic running flag. It then gets the upload token on a single worker
 * thread and pulls reports from DashboardStore in batches. Each report goes through submit, which
 * POSTs a JSON body with a bearer token and maps the response to a SubmissionResult. A delivered
 * report is marked in DashboardStore, a 401 clears enrollment and ends the run, and any other
 * outcome leaves the report pending.
 */
package com.normenex.app.reporting

import android.content.Context
import com.normenex.app.BuildConfig
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.dashboard.PendingDetectionReport
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ReportSubmissionClient {
    /**
     * A single worker thread runs one upload pass at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)

    fun isConfigured(context: Context): Boolean {
        // The prefix test is on a constant and always passes, so the result depends only on
        // enrollment.
        return "https://reports-api.example".startsWith("https://") && DeviceEnrollmentStore.isEnrolled(context)
    }

    fun enqueuePending(context: Context) {
        // compareAndSet claims the run. If enrollment is missing, or a run is already active, the
        // call returns without queuing anything.
        if (!isConfigured(context) || !running.compareAndSet(false, true)) return
        // The background task keeps the application context rather than the caller's context.
        val appContext = context.applicationContext
        executor.execute {
            try {
                // Without a token the task ends at once, and the finally block still clears
                // running.
                val token = DeviceEnrollmentStore.uploadToken(appContext) ?: return@execute
                // Holds the ids that failed during this run, so later batches skip them.
                val retryLater = mutableSetOf<String>()
                do {
                    // Reports go in batches of at most 20. A report left RetryLater is skipped for
                    // the rest of this run, so the next batch takes the reports behind it. The loop
                    // repeats while a batch delivered a report or was full, and never spins.
                    val pending = DashboardStore.pendingReports(appContext)
                        .filterNot { it.clientReportId in retryLater }
                        .take(20)
                    if (pending.isEmpty()) break
                    // Counts deliveries in this batch. Together with the batch size, it decides
                    // whether the loop repeats.
                    var progressed = 0
                    pending.forEach { report ->
                        when (val result = submit(report, token)) {
                            is SubmissionResult.Delivered -> {
                                DashboardStore.markReportDelivered(
                                    appContext,
                                    report.clientReportId,
                                    result.reportId,
                                )
                                progressed += 1
                            }
                            SubmissionResult.Unauthorized -> {
                                // After a 401, enrollment is cleared and the remaining reports
                                // stay pending. Later enqueue calls then return early until the
                                // device is enrolled again.
                                DeviceEnrollmentStore.clear(appContext)
                                return@execute
                            }
                            SubmissionResult.RetryLater -> retryLater += report.clientReportId
                        }
                    }
                } while (progressed > 0 || pending.size == 20)
            } finally {
                // Reset in finally so that an exception or early return cannot leave later enqueue
                // calls locked out.
                running.set(false)
            }
        }
    }

    private fun submit(report: PendingDetectionReport, uploadToken: String): SubmissionResult {
        // trimEnd strips any trailing slash before the path is appended.
        val endpoint = "https://reports-api.example".trimEnd('/') + "/api/v1/reports"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds: 8 s to connect and 10 s to read.
            connectTimeout = 8_000
            readTimeout = 10_000
            doOutput = true
            useCaches = false
            setRequestProperty("Authorization", "Bearer $uploadToken")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NormeNex-Android/${BuildConfig.VERSION_NAME}")
        }

        return try {
            val body = JSONObject()
                .put("clientReportId", report.clientReportId)
                .put("reportType", report.reportType.name)
                .put("domain", report.domain)
                .put("claimedOrganization", report.claimedOrganization ?: JSONObject.NULL)
                .put("score", report.score)
                .put("reasons", JSONArray(report.reasons.take(3)))
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("ruleVersion", "2026-08-30")
                .put("detectedAt", Instant.ofEpochMilli(report.detectedAt).toString())
                .toString()
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }

            when (connection.responseCode) {
                401 -> SubmissionResult.Unauthorized
                in 200..299 -> {
                    val response = connection.inputStream.bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                    val reportId = JSONObject(response).optString("reportId")
                    // optString gives an empty string when reportId is absent. A 2xx response
                    // without an id is therefore treated as RetryLater, and the report stays
                    // pending.
                    if (reportId.isBlank()) SubmissionResult.RetryLater
                    else SubmissionResult.Delivered(reportId)
                }
                else -> SubmissionResult.RetryLater
            }
        } catch (e: Throwable) {
            // Any throwable, including I/O and JSON parse errors, leaves the report for a later
            // run.
            SubmissionResult.RetryLater
        } finally {
            // Runs on every path, including after an exception.
            connection.disconnect()
        }
    }

    /**
     * These three outcomes drive what the run loop in enqueuePending does next.
     */
    private sealed interface SubmissionResult {
        data class Delivered(val reportId: String) : SubmissionResult
        data object Unauthorized : SubmissionResult
        data object RetryLater : SubmissionResult
    }
}
