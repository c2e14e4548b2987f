/*
 * Resolves a short link to its final destination by posting it to a backend resolve endpoint with
 * the device's upload token, then turns the HTTP outcome into a ShortUrlResolutionResult. resolve
 * checks for a token, hands the request to a shared worker pool and posts the mapped result back
 * to the main looper. requestResolution performs one POST and maps status codes; a 200 body is
 * validated by parseResolvedResponse and a 422 body's reason is mapped by
 * mapShortUrlResolutionFailure. A 401 clears the stored enrollment and surfaces as
 * ServerNotConnected.
 */
package com.normenex.app.risk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.normenex.app.BuildConfig
import com.normenex.app.reporting.DeviceEnrollmentStore
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

internal object ShortUrlResolutionClient {
    /**
     * Two worker threads shared by every call; further concurrent resolutions wait in the pool's
     * queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The callback normally runs on the main thread, but the early ServerNotConnected return runs
     * it synchronously on the caller's thread before any request is made.
     */
    fun resolve(context: Context, shortUrl: String, onResult: (ShortUrlResolutionResult) -> Unit) {
        val appContext = context.applicationContext
        val uploadToken = DeviceEnrollmentStore.uploadToken(appContext)
        if (!"https://api.example".startsWith("https://") || uploadToken == null) {
            onResult(ShortUrlResolutionResult.ServerNotConnected)
            return
        }
        executor.execute {
            val result = requestResolution(shortUrl, uploadToken)
            // Clearing happens on the worker thread before the UI result is posted, so enrollment
            // is already gone when the callback sees ServerNotConnected.
            if (result == RequestResult.Unauthorized) {
                DeviceEnrollmentStore.clear(appContext)
            }
            val uiResult = when (result) {
                RequestResult.Unauthorized -> ShortUrlResolutionResult.ServerNotConnected
                is RequestResult.Value -> result.result
            }
            mainHandler.post {
                onResult(uiResult)
            }
        }
    }

    private fun requestResolution(shortUrl: String, uploadToken: String): RequestResult {
        val endpoint = "https://api.example".trimEnd('/') + "/api/v1/resolve-url"
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 5_000
        connection.readTimeout = 9_000
        connection.doOutput = true
        connection.useCaches = false
        // Redirects are not followed here, so a 3xx reply falls to the else branch and becomes
        // NetworkError.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer $uploadToken")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "NormeNex-Android/${BuildConfig.VERSION_NAME}")

        // runCatching turns any exception while writing, reading the status or reading the body
        // into NetworkError, and disconnect below still runs afterwards.
        val result = runCatching {
            val payload = JSONObject().put("url", shortUrl).toString()
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload)
            }
            when (connection.responseCode) {
                200 -> {
                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
                    // A 200 whose body fails validation is reported as UnableToResolve rather than
                    // as a network failure.
                    RequestResult.Value(parseResolvedResponse(body) ?: ShortUrlResolutionResult.UnableToResolve)
                }
                400 -> RequestResult.Value(ShortUrlResolutionResult.Unsupported)
                401 -> RequestResult.Unauthorized
                422 -> RequestResult.Value(parseResolutionFailure(connection))
                429 -> RequestResult.Value(ShortUrlResolutionResult.RateLimited)
                else -> RequestResult.Value(ShortUrlResolutionResult.NetworkError)
            }
        }.getOrDefault(RequestResult.Value(ShortUrlResolutionResult.NetworkError))

        connection.disconnect()
        return result
    }

    // Accepts only http(s) URLs whose host matches the reported domain and 1..5 redirects.
    private fun parseResolvedResponse(raw: String): ShortUrlResolutionResult.Resolved? =
        runCatching {
            val json = JSONObject(raw)
            // Any status other than RESOLVED, including a missing one, yields null, which the
            // caller maps to UnableToResolve.
            if (json.optString("status") != "RESOLVED") return@runCatching null

            // The URL is cut to 2048 characters before parsing; a missing key makes getString or
            // getInt throw, and the outer getOrNull turns that into null.
            val finalUrl = json.getString("finalUrl").take(2048)
            // Example: a finalDomain of "Example.com." becomes "example.com", which matches a URL
            // host of "EXAMPLE.com" because the comparison ignores case.
            val finalDomain = json.getString("finalDomain").lowercase(Locale.ROOT).trimEnd('.')
            val redirectCount = json.getInt("redirectCount")
            val uri = URI(finalUrl)
            val scheme = uri.scheme
            if (scheme !in setOf("http", "https")) return@runCatching null
            val host = uri.host
            if (host.isNullOrBlank() || !host.equals(finalDomain, ignoreCase = true)) return@runCatching null
            if (redirectCount !in 1..5) return@runCatching null

            ShortUrlResolutionResult.Resolved(
                finalUrl = finalUrl,
                finalDomain = finalDomain,
                redirectCount = redirectCount,
            )
        }.getOrNull()

    private fun parseResolutionFailure(connection: HttpURLConnection): ShortUrlResolutionResult {
        val reason = runCatching {
            // A null error stream or an unparsable body leaves reason null, and a missing key
            // gives an empty string; both end in UnableToResolve.
            val stream = connection.errorStream ?: return@runCatching null
            stream.bufferedReader(Charsets.UTF_8).use { reader ->
                JSONObject(reader.readText()).optString("reason")
            }
        }.getOrNull()
        return mapShortUrlResolutionFailure(reason)
    }

    /**
     * Keeps a 401 apart from UI results so the worker can clear enrollment before mapping it.
     */
    private sealed interface RequestResult {
        data object Unauthorized : RequestResult

        data class Value(val result: ShortUrlResolutionResult) : RequestResult
    }
}

/**
 * Both invalid_url and unsupported_shortener map to Unsupported; any unrecognised or null reason
 * maps to UnableToResolve.
 */
fun mapShortUrlResolutionFailure(reason: String?): ShortUrlResolutionResult {
    return when (reason) {
        "invalid_url",
        "unsupported_shortener" -> ShortUrlResolutionResult.Unsupported
        "blocked_destination" -> ShortUrlResolutionResult.BlockedDestination
        "no_http_redirect" -> ShortUrlResolutionResult.NoHttpRedirect
        "redirect_loop" -> ShortUrlResolutionResult.RedirectLoop
        "too_many_redirects" -> ShortUrlResolutionResult.TooManyRedirects
        "dns_failure" -> ShortUrlResolutionResult.DnsFailure
        "timeout" -> ShortUrlResolutionResult.TimedOut
        "network_error" -> ShortUrlResolutionResult.NetworkError
        else -> ShortUrlResolutionResult.UnableToResolve
    }
}
