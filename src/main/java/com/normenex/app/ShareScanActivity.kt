package com.normenex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.EnrollmentResult
import com.normenex.app.risk.RiskAnalyzer
import com.normenex.app.risk.RiskResult
import com.normenex.app.risk.SafeBrowsingClient
import com.normenex.app.risk.SafeBrowsingUrlResult
import com.normenex.app.risk.ShortUrlResolutionClient
import com.normenex.app.risk.ShortUrlResolutionResult
import java.util.UUID

class ShareScanActivity : ComponentActivity() {

    private var sharedText: String = ""
    private var items by mutableStateOf(emptyList<SharedScanItem>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A null savedInstanceState means a fresh launch; after recreation the same share is
        // re-read, and this flag stops it being recorded on the dashboard a second time.
        receiveShare(intent, isFirstOpen = savedInstanceState == null)
        setContent {
            NormeNexTheme {
                SharedLinkScanScreen(
                    items = items,
                    onClose = ::finish,
                    onOpenOfficial = ::openSafeRoute,
                    onResolveShortUrl = ::resolveShortUrl,
                    onDeclineShortUrl = ::declineShortUrl
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later recreation re-reads this share, not the one
        // that first launched the activity.
        setIntent(intent)
        // Each new share counts as a first open, so it is recorded rather than matched to an
        // earlier event.
        receiveShare(intent, isFirstOpen = true)
    }

    private fun receiveShare(receivedIntent: Intent, isFirstOpen: Boolean) {
        sharedText = if (
            receivedIntent.action == Intent.ACTION_SEND &&
            receivedIntent.type == "text/plain"
        ) {
            // Blank subject or text is dropped, the rest is joined by newlines, and the result is
            // cut to 20,000 characters before analysis.
            listOfNotNull(
                receivedIntent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() },
                receivedIntent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
            ).joinToString("\n").take(MAX_SHARED_TEXT_LENGTH)
        } else {
            ""
        }

        val results = RiskAnalyzer.analyzeSharedUrls(sharedText, MAX_SHARED_URLS)
        items = results.map { result ->
            val eventId = if (isFirstOpen) {
                DashboardStore.recordAnalysis(this, result, "__normenex_shared_scan__")
            } else {
                DashboardStore.findRecentSharedAnalysis(this, result)
            }
            // Only a share with exactly one URL that is a short URL is offered for resolution; its
            // threat lookup waits until the destination is known.
            val shortUrl = result.urls.singleOrNull()?.takeIf(RiskAnalyzer::isShortUrl)
            SharedScanItem(
                key = UUID.randomUUID().toString(),
                result = result,
                shortUrl = shortUrl,
                resolutionState = if (shortUrl == null) {
                    ShortLinkResolutionState.NotRequired
                } else {
                    ShortLinkResolutionState.AwaitingConsent
                },
                safeBrowsingState = if (shortUrl == null) {
                    SafeBrowsingScanState.Checking
                } else {
                    SafeBrowsingScanState.WaitingForDestination
                },
                eventId = eventId
            )
        }

        // Short-URL items are skipped here because they are looked up later against the resolved
        // final URL, not the short one.
        items
            .filter { it.shortUrl == null }
            .forEach { lookupKnownThreats(it.key, it.result.urls.first()) }
    }

    private fun declineShortUrl(key: String) {
        updateItem(key) {
            it.copy(
                resolutionState = ShortLinkResolutionState.Declined,
                safeBrowsingState = SafeBrowsingScanState.Skipped
            )
        }
    }

    private fun resolveShortUrl(key: String) {
        val item = items.firstOrNull { it.key == key } ?: return
        val shortUrl = item.shortUrl ?: return
        // Guards against a second tap starting a parallel resolution. Failed and declined items
        // can still be retried.
        if (item.resolutionState == ShortLinkResolutionState.Resolving) return
        updateItem(key) { it.copy(resolutionState = ShortLinkResolutionState.Resolving) }

        DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { enrollment ->
            if (enrollment != EnrollmentResult.SUCCESS) {
                failResolution(key, cloudConnectionMessage(enrollment))
                return@ensureAutomaticEnrollment
            }

            ShortUrlResolutionClient.resolve(this, shortUrl) { result ->
                when (result) {
                    is ShortUrlResolutionResult.Resolved -> {
                        val finalResult = RiskAnalyzer.analyzeResolvedUrl(sharedText, result.finalUrl)
                        // The list may have been replaced by a newer share while resolution ran; a
                        // missing key drops the result instead of reviving the old item.
                        val current = items.firstOrNull { it.key == key } ?: return@resolve
                        // updateAnalysis returns a Boolean, so takeIf keeps the old event ID only
                        // if that event was updated; otherwise the resolved result is recorded as
                        // a new event.
                        val updatedEventId = current.eventId?.takeIf { eventId ->
                            DashboardStore.updateAnalysis(this, eventId, finalResult)
                        } ?: DashboardStore.recordAnalysis(this, finalResult, "__normenex_shared_scan__")
                        updateItem(key) {
                            it.copy(
                                result = finalResult,
                                resolutionState = ShortLinkResolutionState.Resolved(
                                    finalDomain = result.finalDomain,
                                    redirectCount = result.redirectCount
                                ),
                                safeBrowsingState = SafeBrowsingScanState.Checking,
                                eventId = updatedEventId
                            )
                        }
                        lookupKnownThreats(key, result.finalUrl)
                    }
                    ShortUrlResolutionResult.ServerNotConnected -> failResolution(
                        key,
                        "클라우드 보호에 연결하지 못했어요. 다시 시도해 주세요."
                    )
                    ShortUrlResolutionResult.RateLimited -> failResolution(
                        key,
                        "확인 요청이 많아요. 잠시 후 다시 시도해 주세요."
                    )
                    ShortUrlResolutionResult.Unsupported -> failResolution(
                        key,
                        "현재 지원하지 않는 단축 주소예요."
                    )
                    ShortUrlResolutionResult.BlockedDestination -> failResolution(
                        key,
                        "보안을 위해 내부망이나 비공개 주소로 이어지는 링크는 확인하지 않아요."
                    )
                    ShortUrlResolutionResult.DnsFailure -> failResolution(
                        key,
                        "최종 목적지의 인터넷 주소를 확인할 수 없어요."
                    )
                    ShortUrlResolutionResult.RedirectLoop -> failResolution(
                        key,
                        "같은 주소로 반복 이동하는 링크라서 확인을 중단했어요."
                    )
                    ShortUrlResolutionResult.TooManyRedirects -> failResolution(
                        key,
                        "이동 경로가 5회를 넘어 확인을 중단했어요."
                    )
                    ShortUrlResolutionResult.NoHttpRedirect -> failResolution(
                        key,
                        "단축 주소가 정상적인 목적지 정보를 제공하지 않았어요."
                    )
                    ShortUrlResolutionResult.TimedOut -> failResolution(
                        key,
                        "8초 안에 최종 목적지를 확인하지 못했어요."
                    )
                    ShortUrlResolutionResult.UnableToResolve -> failResolution(
                        key,
                        "최종 목적지를 확인하지 못했어요."
                    )
                    ShortUrlResolutionResult.NetworkError -> failResolution(
                        key,
                        "단축 링크의 이동 경로에 연결하지 못했어요. 잠시 후 다시 시도해 주세요."
                    )
                }
            }
        }
    }

    private fun updateItem(key: String, transform: (SharedScanItem) -> SharedScanItem) {
        // The whole list is reassigned so Compose sees a new state value; an unknown key leaves
        // every item unchanged.
        items = items.map { item ->
            if (item.key == key) transform(item) else item
        }
    }

    private fun failResolution(key: String, message: String) {
        updateItem(key) {
            // Only the resolution state changes; the safe-browsing state stays as it was.
            it.copy(resolutionState = ShortLinkResolutionState.Failed(message))
        }
    }

    private fun lookupKnownThreats(key: String, url: String) {
        // The item shows Checking before enrollment, which can take a while.
        updateItem(key) { it.copy(safeBrowsingState = SafeBrowsingScanState.Checking) }
        DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { enrollment ->
            if (enrollment != EnrollmentResult.SUCCESS) {
                // The item may have been replaced while enrollment ran; in that case there is
                // nothing to update.
                val current = items.firstOrNull { it.key == key } ?: return@ensureAutomaticEnrollment
                val updatedResult = RiskAnalyzer.applySafeBrowsingUnavailable(current.result)
                // Items without an event ID are updated on screen only, not in the dashboard
                // store.
                current.eventId?.let { eventId ->
                    DashboardStore.updateAnalysis(this, eventId, updatedResult)
                }
                updateItem(key) {
                    it.copy(
                        result = updatedResult,
                        safeBrowsingState = SafeBrowsingScanState.Unavailable(
                            cloudConnectionMessage(enrollment)
                        )
                    )
                }
                return@ensureAutomaticEnrollment
            }
            performKnownThreatLookup(key, url)
        }
    }

    private fun performKnownThreatLookup(key: String, url: String) {
        SafeBrowsingClient.lookup(this, listOf(url)) { results ->
            val current = items.firstOrNull { it.key == key } ?: return@lookup
            // Results are keyed by URL; a missing entry falls through to the null branch and is
            // shown as unavailable.
            val safeBrowsingResult = results[url]
            val (updatedResult, scanState) = when (safeBrowsingResult) {
                is SafeBrowsingUrlResult.ThreatMatch -> {
                    RiskAnalyzer.applySafeBrowsingThreat(
                        current.result,
                        safeBrowsingResult.threatTypes
                    ) to SafeBrowsingScanState.ThreatMatch
                }
                SafeBrowsingUrlResult.NoMatch -> {
                    RiskAnalyzer.applySafeBrowsingNoMatch(current.result) to SafeBrowsingScanState.NoMatch
                }
                SafeBrowsingUrlResult.RateLimited -> {
                    RiskAnalyzer.applySafeBrowsingUnavailable(current.result) to
                        SafeBrowsingScanState.Unavailable("조회 요청이 많아요. 잠시 후 다시 검사해 주세요.")
                }
                SafeBrowsingUrlResult.ServerNotConnected -> {
                    RiskAnalyzer.applySafeBrowsingUnavailable(current.result) to
                        SafeBrowsingScanState.Unavailable("클라우드 보호에 연결하지 못했어요. 다시 검사해 주세요.")
                }
                SafeBrowsingUrlResult.ServerNotConfigured -> {
                    RiskAnalyzer.applySafeBrowsingUnavailable(current.result) to
                        SafeBrowsingScanState.Unavailable("클라우드 위협 확인이 현재 준비 중이에요. 기기 내 분석 결과만 표시합니다.")
                }
                SafeBrowsingUrlResult.Unavailable, null -> {
                    RiskAnalyzer.applySafeBrowsingUnavailable(current.result) to
                        SafeBrowsingScanState.Unavailable("알려진 위협 목록을 확인하지 못했어요. 로컬 분석 결과만 표시합니다.")
                }
            }
            current.eventId?.let { eventId ->
                DashboardStore.updateAnalysis(this, eventId, updatedResult)
            }
            updateItem(key) { it.copy(result = updatedResult, safeBrowsingState = scanState) }
        }
    }

    private fun openSafeRoute(result: RiskResult) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.safeRoute.url))
        // The open is recorded before launching, so it is counted even when no app can handle the
        // intent.
        DashboardStore.recordSafeRouteOpen(this)
        // startActivity throws when no activity can handle ACTION_VIEW; that failure is shown as a
        // toast instead of crashing.
        runCatching {
            startActivity(intent)
        }.onFailure {
            Toast.makeText(
                this,
                "공식 사이트를 열 브라우저가 없습니다.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * Upper bound on characters passed to the analyzer.
         */
        private const val MAX_SHARED_TEXT_LENGTH = 20_000
        /**
         * Upper bound on URLs taken from one share.
         */
        private const val MAX_SHARED_URLS = 10
    }
}
