/*
 * Enrolls this device with the reporting server, either automatically from a signed registration
 * proof or from an 8-character code typed by the user. Both public entry points check the
 * configured base URL on the caller's thread, then run the request on a single-thread executor and
 * post the result to the main looper. A 201 response is parsed into a device id and upload token,
 * which are saved through DeviceEnrollmentStore. Otherwise the caller receives the reason the
 * request method left in the shared lastFailure field.
 */
package com.normenex.app.reporting

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.normenex.app.BuildConfig
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

object DeviceEnrollmentClient {
  private data class Enrollment(val deviceId: String, val uploadToken: String)

  /**
   * One worker runs the tasks in order, so the lastFailure value read after a request is the one
   * that request wrote.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  // Reason of the last failed request, reported when no enrollment comes back.
  @Volatile private var lastFailure = EnrollmentResult.NETWORK_ERROR

  fun isServerAvailable(): Boolean = BuildConfig.REPORT_API_BASE_URL.startsWith("https://")

  fun ensureAutomaticEnrollment(context: Context, onResult: (EnrollmentResult) -> Unit) {
    if (!isServerAvailable()) {
      onResult(EnrollmentResult.SERVER_NOT_CONFIGURED)
      return
    }
    val appContext = context.applicationContext
    // When the device is already enrolled, the result is delivered synchronously on the caller's
    // thread, not posted.
    if (DeviceEnrollmentStore.isEnrolled(appContext)) {
      onResult(EnrollmentResult.SUCCESS)
      return
    }
    executor.execute {
      // The check runs again because an earlier queued task may have saved an enrollment after
      // this call was made.
      if (DeviceEnrollmentStore.isEnrolled(appContext)) {
        mainHandler.post { onResult(EnrollmentResult.SUCCESS) }
        return@execute
      }
      val proof =
        DeviceEnrollmentStore.createRegistrationProof(
          appContext,
          BuildConfig.VERSION_NAME,
          System.currentTimeMillis(),
        )
      val result =
        when {
          // If no proof can be built, nothing is sent and the result is IDENTITY_ERROR.
          proof == null -> EnrollmentResult.IDENTITY_ERROR
          else -> {
            val enrollment = requestAutomaticEnrollment(proof)
            if (enrollment != null) {
              DeviceEnrollmentStore.save(appContext, enrollment.deviceId, enrollment.uploadToken)
              EnrollmentResult.SUCCESS
            } else {
              // requestAutomaticEnrollment set this value earlier on this same worker thread.
              lastFailure
            }
          }
        }
      mainHandler.post { onResult(result) }
    }
  }

  @Throws(IOException::class)
  fun enroll(context: Context, rawCode: String, onResult: (EnrollmentResult) -> Unit) {
    if (!isServerAvailable()) {
      onResult(EnrollmentResult.SERVER_NOT_CONFIGURED)
      return
    }
    // The code is normalized before the length check, so "ab12-cd34" becomes "AB12CD34" and
    // passes. isLetterOrDigit also keeps non-ASCII letters and digits.
    val code = rawCode.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    if (code.length != 8) {
      onResult(EnrollmentResult.INVALID_CODE)
      return
    }
    val appContext = context.applicationContext
    executor.execute {
      val enrollment = requestEnrollment(code)
      val result =
        if (enrollment != null) {
          DeviceEnrollmentStore.save(appContext, enrollment.deviceId, enrollment.uploadToken)
          EnrollmentResult.SUCCESS
        } else {
          lastFailure
        }
      mainHandler.post { onResult(result) }
    }
  }

  private fun requestAutomaticEnrollment(
    proof: DeviceEnrollmentStore.RegistrationProof,
  ): Enrollment? {
    // The field is reset first, so an exception or any unmapped status reads as NETWORK_ERROR.
    lastFailure = EnrollmentResult.NETWORK_ERROR
    val endpoint = BuildConfig.REPORT_API_BASE_URL.trimEnd() + "/api/v1/devices/register"
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 8_000
    connection.readTimeout = 10_000
    connection.doOutput = true
    connection.useCaches = false
    // Redirects are not followed, so a 3xx status falls to the else branch and is reported as
    // NETWORK_ERROR.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "NormeNex-Android/${BuildConfig.VERSION_NAME}")
    // runCatching turns any thrown I/O or JSON error into null. The trailing also disconnects in
    // every outcome.
    return runCatching {
        val body =
          JSONObject()
            .put("installationId", proof.installationId)
            .put("publicKey", proof.publicKey)
            .put("signature", proof.signature)
            .put("signedAt", proof.signedAt)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .toString()
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body) }
        when (connection.responseCode) {
          HttpURLConnection.HTTP_CREATED -> {
            val response =
              connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            // A 201 response whose body fails parseEnrollment returns null and leaves lastFailure
            // at NETWORK_ERROR.
            parseEnrollment(response)
          }
          HttpURLConnection.HTTP_CONFLICT -> {
            lastFailure = EnrollmentResult.IDENTITY_ERROR
            null
          }
          HttpURLConnection.HTTP_FORBIDDEN -> {
            lastFailure = EnrollmentResult.DEVICE_REVOKED
            null
          }
          // HttpURLConnection has no named constant for 429, so the literal status is used.
          429 -> {
            lastFailure = EnrollmentResult.RATE_LIMITED
            null
          }
          else -> null
        }
      }
      .getOrNull()
      .also { connection.disconnect() }
  }

  private fun requestEnrollment(code: String): Enrollment? {
    // This has the same reset-then-map pattern as the automatic request, with different status
    // meanings.
    lastFailure = EnrollmentResult.NETWORK_ERROR
    val endpoint = BuildConfig.REPORT_API_BASE_URL.trimEnd() + "/api/v1/devices/enroll"
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 8_000
    connection.readTimeout = 10_000
    connection.doOutput = true
    connection.useCaches = false
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "NormeNex-Android/${BuildConfig.VERSION_NAME}")
    return runCatching {
        val body = JSONObject().put("code", code).put("appVersion", BuildConfig.VERSION_NAME).toString()
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body) }
        when (connection.responseCode) {
          HttpURLConnection.HTTP_CREATED -> {
            val response =
              connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            parseEnrollment(response)
          }
          // The server rejecting the code with either 400 or 401 is reported as INVALID_CODE.
          HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED -> {
            lastFailure = EnrollmentResult.INVALID_CODE
            null
          }
          429 -> {
            lastFailure = EnrollmentResult.RATE_LIMITED
            null
          }
          else -> null
        }
      }
      .getOrNull()
      .also { connection.disconnect() }
  }

  private fun parseEnrollment(raw: String): Enrollment? {
    return runCatching {
        val json = JSONObject(raw)
        val deviceId = json.getString("deviceId")
        val token = json.getString("uploadToken")
        // getString throws on a missing key, which runCatching turns into null. A 31-character
        // token or a blank id also yields null.
        if (deviceId.isBlank() || token.length < 32) {
          null
        } else {
          Enrollment(deviceId, token)
        }
      }
      .getOrNull()
  }
}
