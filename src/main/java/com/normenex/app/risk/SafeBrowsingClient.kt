/*
 * Checks a batch of URLs against a remote hash-prefix lookup service and hands a verdict for each
 * distinct URL to a callback. lookup hashes the URLs and sends all their prefixes in one POST on a
 * background pool. requestLookup turns the HTTP status into a LookupResponse, parseResponse
 * validates a 200 body into full-hash candidates, and matchHashes compares those candidates with
 * each URL's own full hashes. Results are posted to the main thread. Early outcomes (empty input,
 * no usable hashes, no token) are delivered synchronously on the calling thread instead.
 */
package com.normenex.app.risk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.normenex.app.BuildConfig
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.settings.ProtectionPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object SafeBrowsingClient {
    /**
     * All lookups share these three worker threads, so at most three requests run at once and the
     * rest queue.
     */
    private val executor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val KNOWN_THREAT_TYPES = setOf(
        "MALWARE", "SOCIAL_ENGINEERING", "UNWANTED_SOFTWARE", "POTENTIALLY_HARMFUL_APPLICATION"
    )
    private val KNOWN_ATTRIBUTES = setOf(
        "THREAT_ATTRIBUTE_UNSPECIFIED", "CANARY", "FRAME_ONLY"
    )

    fun lookup(
        context: Context,
        urls: List<String>,
        onResult: (Map<String, SafeBrowsingUrlResult>) -> Unit
    ) {
        // Deduplicating keeps one key per URL in every result map; with no URLs the callback gets
        // an empty map at once.
        val uniqueUrls = urls.distinct()
        if (uniqueUrls.isEmpty()) {
            onResult(emptyMap())
            return
        }

        // URLs for which hashing returns null are left out of the request and end up as
        // Unavailable in the result.
        val hashesByUrl = uniqueUrls.associateWith(SafeBrowsingHashing::create)
        val usableHashesByUrl = hashesByUrl.mapNotNull { (url, hashes) ->
            hashes?.let { url to it }
        }.toMap()
        if (usableHashesByUrl.isEmpty()) {
            onResult(uniqueUrls.associateWith { SafeBrowsingUrlResult.Unavailable })
            return
        }

        val appContext = context.applicationContext
        val baseUrl = "https://lookup-api.example"
        val token = DeviceEnrollmentStore.uploadToken(appContext)
        // Without an upload token no request is sent, and every URL is reported as
        // ServerNotConnected.
        if (!baseUrl.startsWith("https://") || token == null) {
            onResult(uniqueUrls.associateWith { SafeBrowsingUrlResult.ServerNotConnected })
            return
        }

        executor.execute {
            // Prefixes from all URLs are merged and deduplicated, so URLs that share a prefix add
            // it to the payload only once.
            val prefixes = usableHashesByUrl.values.flatMap { it.hashPrefixes }.distinct()
            val response = requestLookup(prefixes, token)
            // A 401 clears the stored enrollment and turns off realtime cloud protection before
            // the results are built, so later calls find no token and stop early.
            if (response == LookupResponse.Unauthorized) {
                DeviceEnrollmentStore.clear(appContext)
                ProtectionPreferences.setRealtimeCloudProtectionEnabled(appContext, false)
            }
            val finalResults = when (response) {
                is LookupResponse.Matches -> uniqueUrls.associateWith { url ->
                    val hashes = usableHashesByUrl[url]
                    if (hashes == null) SafeBrowsingUrlResult.Unavailable
                    else matchHashes(hashes, response.fullHashes)
                }
                LookupResponse.Unauthorized -> uniqueUrls.associateWith { SafeBrowsingUrlResult.ServerNotConnected }
                LookupResponse.NotConfigured -> uniqueUrls.associateWith { SafeBrowsingUrlResult.ServerNotConfigured }
                LookupResponse.RateLimited -> uniqueUrls.associateWith { SafeBrowsingUrlResult.RateLimited }
                LookupResponse.Unavailable -> uniqueUrls.associateWith { SafeBrowsingUrlResult.Unavailable }
            }
            // The callback runs on the main looper, never on the worker thread.
            mainHandler.post { onResult(finalResults) }
        }
    }

    private fun requestLookup(prefixes: List<String>, token: String): LookupResponse {
        // An empty prefix list or more than 300 prefixes returns Unavailable without opening a
        // connection.
        if (prefixes.isEmpty() || prefixes.size > 300) return LookupResponse.Unavailable
        val endpoint = "https://lookup-api.example".trimEnd('/') + "/api/v1/safe-browsing/lookup"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 7_000
            doOutput = true
            useCaches = false
            // Redirects are not followed, so a 3xx reply falls through to the else branch and
            // counts as Unavailable.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NormeNex-Android/${BuildConfig.VERSION_NAME}")
        }
        return try {
            val payload = JSONObject().put("hashPrefixes", JSONArray(prefixes)).toString()
            connection.outputStream.bufferedWriter().use { it.write(payload) }
            // Reading responseCode completes the request; any IO or parse exception is caught
            // below and becomes Unavailable.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val raw = connection.inputStream.bufferedReader().use { it.readText() }
                    parseResponse(raw) ?: LookupResponse.Unavailable
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> LookupResponse.Unauthorized
                // A 503 is read as the server not being configured, not as a temporary outage.
                HttpURLConnection.HTTP_UNAVAILABLE -> LookupResponse.NotConfigured
                429 -> LookupResponse.RateLimited
                else -> LookupResponse.Unavailable
            }
        } catch (_: Throwable) {
            LookupResponse.Unavailable
        } finally {
            connection.disconnect()
        }
    }

    /**
     * runCatching is inline, so each return null exits parseResponse directly, and any JSON
     * exception, such as a missing fullHash or fullHashDetails, also yields null and thus
     * Unavailable.
     */
    private fun parseResponse(raw: String): LookupResponse.Matches? = runCatching {
        // Size caps (2,000,000 characters, 5,000 entries, 20 details per entry) reject the whole
        // response rather than trimming it.
        if (raw.length > 2_000_000) return null
        val root = JSONObject(raw)
        if (root.optString("status") != "AVAILABLE") return null
        val array = root.optJSONArray("fullHashes") ?: JSONArray()
        if (array.length() > 5_000) return null
        val hashes = buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                val fullHash = item.getString("fullHash")
                // The hash must decode to exactly 32 bytes and re-encode to the same text, so an
                // unpadded 43-character form is refused even though it decodes to 32 bytes,
                // because re-encoding gives 44 characters ending in '='.
                if (!isCanonicalBase64(fullHash, 32)) return null
                val detailsArray = item.getJSONArray("fullHashDetails")
                if (detailsArray.length() > 20) return null
                val details = buildList {
                    repeat(detailsArray.length()) { detailIndex ->
                        val detail = detailsArray.getJSONObject(detailIndex)
                        val attributesArray = detail.optJSONArray("attributes") ?: JSONArray()
                        val attributes = buildSet {
                            repeat(attributesArray.length()) { attributeIndex ->
                                add(attributesArray.getString(attributeIndex))
                            }
                        }
                        add(ThreatDetail(detail.getString("threatType"), attributes))
                    }
                }
                add(FullHashCandidate(fullHash, details))
            }
        }
        LookupResponse.Matches(hashes)
    }.getOrNull()

    /**
     * Only candidates whose full hash belongs to this URL are considered; their details are
     * flattened and filtered, and duplicate threat types collapse in the set.
     */
    private fun matchHashes(hashes: SafeBrowsingUrlHashes, candidates: List<FullHashCandidate>): SafeBrowsingUrlResult {
        val validThreatTypes = candidates
            .asSequence()
            .filter { it.fullHash in hashes.fullHashes }
            .flatMap { it.details.asSequence() }
            // Only known threat types without any qualifying attribute count as a match.
            .filter { detail ->
                if (detail.threatType !in KNOWN_THREAT_TYPES) return@filter false
                // An unknown attribute rejects the detail, and every known attribute is rejected
                // by the check below, so only details with no attributes count: MALWARE with {}
                // matches, MALWARE with {CANARY} does not.
                if (detail.attributes.any { it !in KNOWN_ATTRIBUTES }) return@filter false
                detail.attributes.none {
                    it == "CANARY" ||
                        it == "FRAME_ONLY" ||
                        it == "THREAT_ATTRIBUTE_UNSPECIFIED"
                }
            }
            .map { it.threatType }
            .toSet()
        // Prefix hits whose details are all filtered out still give NoMatch.
        return if (validThreatTypes.isEmpty()) {
            SafeBrowsingUrlResult.NoMatch
        } else {
            SafeBrowsingUrlResult.ThreatMatch(validThreatTypes)
        }
    }

    private fun isCanonicalBase64(value: String, expectedBytes: Int): Boolean = runCatching {
        val bytes = Base64.getDecoder().decode(value)
        bytes.size == expectedBytes && Base64.getEncoder().encodeToString(bytes) == value
    }.getOrDefault(false)

    /**
     * These hold one parsed server entry; attributes are a set, so repeated attribute strings are
     * kept once.
     */
    data class ThreatDetail(val threatType: String, val attributes: Set<String>)
    data class FullHashCandidate(val fullHash: String, val details: List<ThreatDetail>)

    /**
     * One outcome per request; lookup expands it into the same result for every URL, except
     * Matches, which is resolved per URL.
     */
    private sealed interface LookupResponse {
        data class Matches(val fullHashes: List<FullHashCandidate>) : LookupResponse
        data object Unauthorized : LookupResponse
        data object NotConfigured : LookupResponse
        data object RateLimited : LookupResponse
        data object Unavailable : LookupResponse
    }
}
