/*
 * Reads text shared from other apps, pulls out links with RiskAnalyzer and shows a Compose screen
 * with one risk card per analysed link. Each result becomes a SharedScanItem in the activity's
 * observable items list. Every later change goes through updateItem, which assigns a new list so
 * the screen recomposes. A plain link goes straight to a known-threat lookup. A lone short link
 * first waits for the user's consent, is resolved in the cloud, is re-analysed against its final
 * URL and only then looked up. Both network paths call
 * DeviceEnrollmentClient.ensureAutomaticEnrollment first, each finished step writes the new
 * RiskResult to DashboardStore under the item's event id, and the composables below only read
 * items and send taps back to the activity by item key.
 */
package com.normenex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.EnrollmentResult
import com.normenex.app.risk.RiskAnalyzer
import com.normenex.app.risk.RiskLevel
import com.normenex.app.risk.RiskResult
import com.normenex.app.risk.SafeBrowsingClient
import com.normenex.app.risk.SafeBrowsingUrlResult
import com.normenex.app.risk.ShortUrlResolutionClient
import com.normenex.app.risk.ShortUrlResolutionResult
import java.net.URI
import java.util.UUID

/**
 * Holds the state for one shared-link screen. Nothing here reads savedInstanceState, so onCreate
 * always rebuilds items from the intent.
 */
class ShareScanActivity : ComponentActivity() {

    /**
     * Subject and body of the last accepted share, capped at MAX_SHARED_TEXT_LENGTH. It is kept so
     * that a resolved short link can be re-analysed together with the same surrounding text.
     */
    private var sharedText: String = ""
    /**
     * Compose-observable list of per-link items. It is always replaced with a new list and never
     * changed in place, and that replacement is what makes SharedLinkScanScreen recompose.
     */
    private var items by mutableStateOf(emptyList<SharedScanItem>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // savedInstanceState is null only on a fresh launch. A recreation, for example after
        // rotation, therefore looks up the dashboard events recorded earlier instead of recording
        // the same share a second time.
        receiveShare(intent, isFirstOpen = savedInstanceState == null)
        // The screen reads the items property, so each reassignment by receiveShare or updateItem
        // redraws it; all user actions are routed to this activity's methods.
        setContent {
            NormeNexTheme {
                SharedLinkScanScreen(
                    items = items,
                    onClose = ::finish,
                    onOpenSafeRoute = ::openSafeRoute,
                    onResolveShortUrl = ::resolveShortUrl,
                    onDeclineShortUrl = ::declineShortUrl
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new share rather than the one that
        // started the activity.
        setIntent(intent)
        // A new share always counts as a first open, so its analyses are recorded as new dashboard
        // events and its items replace the previous share's entirely.
        receiveShare(intent, isFirstOpen = true)
    }

    /**
     * Parses the intent, analyses the text, builds fresh items and starts known-threat lookups for
     * the items that need no consent.
     */
    private fun receiveShare(receivedIntent: Intent, isFirstOpen: Boolean) {
        // Only ACTION_SEND with a MIME type exactly equal to text/plain is read. Anything else
        // yields empty text, which gives no results and so shows the no-link card.
        sharedText = if (
            receivedIntent.action == Intent.ACTION_SEND &&
            receivedIntent.type == "text/plain"
        ) {
            // Missing or blank extras are dropped and the rest are joined with a newline, then cut
            // to 20,000 characters. A subject plus a body gives two lines; a 30,000-character body
            // alone keeps only its first 20,000 characters.
            listOfNotNull(
                receivedIntent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() },
                receivedIntent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
            ).joinToString("\n").take(MAX_SHARED_TEXT_LENGTH)
        } else {
            ""
        }

        // The limit of 10 links is passed to the analyzer, and each returned result becomes
        // exactly one item.
        val results = RiskAnalyzer.analyzeSharedUrls(sharedText, MAX_SHARED_URLS)
        items = results.map { result ->
            val eventId = if (isFirstOpen) {
                // Fresh share: record a new dashboard event and keep its id so that later stages
                // can update that same event.
                DashboardStore.recordAnalysis(this, result, DashboardStore.SOURCE_SHARED_SCAN)
            } else {
                // Recreated activity: reuse the id of the matching recent shared analysis. The id
                // can be null, and later stages then skip their dashboard writes.
                DashboardStore.findRecentSharedAnalysis(this, result)
            }
            // Short-link handling applies only when a result holds exactly one URL and
            // RiskAnalyzer treats it as short. A result with two URLs, or with one ordinary URL,
            // gives null here.
            val shortUrl = result.urls.singleOrNull()?.takeIf(RiskAnalyzer::isShortUrl)
            // The random key is the only identity the callbacks use to find this item. It is
            // regenerated on every receiveShare, so a late callback from an older share finds no
            // item and does nothing.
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

        // Runs only after items is assigned, because lookupKnownThreats updates the item by key
        // and needs it to be in the list. Short-link items are left to resolveShortUrl or
        // declineShortUrl. Each lookup uses the result's first URL.
        items
            .filter { it.shortUrl == null }
            .forEach { lookupKnownThreats(it.key, it.result.urls.first()) }
    }

    /**
     * Consent refused: the short link is never resolved and its threat lookup is marked Skipped,
     * so no network request is made for this item.
     */
    private fun declineShortUrl(key: String) {
        updateItem(key) {
            it.copy(
                resolutionState = ShortLinkResolutionState.Declined,
                safeBrowsingState = SafeBrowsingScanState.Skipped
            )
        }
    }

    /**
     * Runs when the user consents. It enrols the device if needed, resolves the short link,
     * re-analyses the final URL and then looks that URL up as a known threat.
     */
    private fun resolveShortUrl(key: String) {
        // Stops without any change if the item is gone, has no short link or is already resolving,
        // so a repeated tap cannot start a second resolution.
        val item = items.firstOrNull { it.key == key } ?: return
        val shortUrl = item.shortUrl ?: return
        if (item.resolutionState == ShortLinkResolutionState.Resolving) return
        // Setting Resolving before any network work also replaces the consent buttons with a
        // progress row and hides the safe-route button.
        updateItem(key) { it.copy(resolutionState = ShortLinkResolutionState.Resolving) }

        DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { enrollment ->
            if (enrollment != EnrollmentResult.SUCCESS) {
                // If enrollment fails, resolution ends with the message for that outcome. The
                // threat state stays WaitingForDestination, so no lookup panel is drawn.
                failResolution(key, cloudConnectionMessage(enrollment))
                return@ensureAutomaticEnrollment
            }

            ShortUrlResolutionClient.resolve(this, shortUrl) { result ->
                when (result) {
                    is ShortUrlResolutionResult.Resolved -> {
                        // The new analysis combines the original shared text with the final URL in
                        // place of the short one.
                        val finalResult = RiskAnalyzer.analyzeResolvedUrl(sharedText, result.finalUrl)
                        // The item is read again because the list may have been replaced while
                        // resolution ran; if the item no longer exists, the result is dropped.
                        val current = items.firstOrNull { it.key == key } ?: return@resolve
                        // The existing event id is kept only when updateAnalysis returns true. If
                        // it returns false, or there is no id, a new event is recorded. For
                        // example, if id e1 updates successfully it stays e1; a failed update
                        // yields recordAnalysis's new id.
                        val updatedEventId = current.eventId?.takeIf { eventId ->
                            DashboardStore.updateAnalysis(this, eventId, finalResult)
                        } ?: DashboardStore.recordAnalysis(this, finalResult, DashboardStore.SOURCE_SHARED_SCAN)
                        // Replaces the pre-resolution result and records the final domain and
                        // redirect count, with the lookup marked Checking.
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
                        // The threat lookup targets the resolved final URL, not the short link.
                        lookupKnownThreats(key, result.finalUrl)
                    }
                    // Each non-resolved outcome becomes a Failed state with its own message. The
                    // item keeps its earlier result, and its lookup state stays
                    // WaitingForDestination.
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

    /**
     * Rebuilds the list with only the matching item transformed. An unknown key leaves every item
     * as it was.
     */
    private fun updateItem(key: String, transform: (SharedScanItem) -> SharedScanItem) {
        items = items.map { item ->
            if (item.key == key) transform(item) else item
        }
    }

    /**
     * Only resolutionState changes, so the earlier analysis result and threat-lookup state remain
     * as they were.
     */
    private fun failResolution(key: String, message: String) {
        updateItem(key) {
            it.copy(resolutionState = ShortLinkResolutionState.Failed(message))
        }
    }

    /**
     * Shows the checking indicator first, then makes sure the device is enrolled before the actual
     * lookup runs.
     */
    private fun lookupKnownThreats(key: String, url: String) {
        updateItem(key) { it.copy(safeBrowsingState = SafeBrowsingScanState.Checking) }
        DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { enrollment ->
            if (enrollment != EnrollmentResult.SUCCESS) {
                // Reads the item again because the list may have changed during enrollment; a
                // missing item ends the work.
                val current = items.firstOrNull { it.key == key } ?: return@ensureAutomaticEnrollment
                // Without cloud access, the result is adjusted for an unavailable threat list. It
                // is saved to the dashboard when the item has an event id and then shown with the
                // enrollment message.
                val updatedResult = RiskAnalyzer.applySafeBrowsingUnavailable(current.result)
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

    /**
     * Looks up a single URL and turns the answer into both an adjusted RiskResult and a panel
     * state.
     */
    private fun performKnownThreatLookup(key: String, url: String) {
        SafeBrowsingClient.lookup(this, listOf(url)) { results ->
            val current = items.firstOrNull { it.key == key } ?: return@lookup
            // The answer map is keyed by the exact URL string that was sent. A missing entry gives
            // null and is handled like Unavailable.
            val safeBrowsingResult = results[url]
            val (updatedResult, scanState) = when (safeBrowsingResult) {
                is SafeBrowsingUrlResult.ThreatMatch -> {
                    // On a match, the returned threat types are applied to the item's current
                    // result.
                    RiskAnalyzer.applySafeBrowsingThreat(
                        current.result,
                        safeBrowsingResult.threatTypes
                    ) to SafeBrowsingScanState.ThreatMatch
                }
                SafeBrowsingUrlResult.NoMatch -> {
                    RiskAnalyzer.applySafeBrowsingNoMatch(current.result) to SafeBrowsingScanState.NoMatch
                }
                // Rate limiting, no server connection, no server configuration and an unavailable
                // or missing answer all apply the same unavailable adjustment. They differ only in
                // the message shown.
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
            // The dashboard is written before the item, so both hold the same updatedResult; an
            // item without an event id is only updated on screen.
            current.eventId?.let { eventId ->
                DashboardStore.updateAnalysis(this, eventId, updatedResult)
            }
            updateItem(key) { it.copy(result = updatedResult, safeBrowsingState = scanState) }
        }
    }

    /**
     * Opens the safe route's URL with any app that handles ACTION_VIEW.
     */
    private fun openSafeRoute(result: RiskResult) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result.safeRoute.url))
        // The open is counted before startActivity runs, so it is recorded even when no app can
        // handle the link.
        DashboardStore.recordSafeRouteOpen(this)
        // Any exception from startActivity, such as having no matching activity, is caught and
        // shown as a long toast instead of crashing the screen.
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
         * Shared text longer than this many characters is cut before analysis.
         */
        private const val MAX_SHARED_TEXT_LENGTH = 20_000
        /**
         * Passed to the analyzer as the largest number of links to analyse from one share.
         */
        private const val MAX_SHARED_URLS = 10
    }
}

/**
 * Screen state for one analysed result, changed only through copy inside updateItem. shortUrl is
 * non-null only for a lone short link, and eventId is null when the item has no dashboard event.
 */
private data class SharedScanItem(
    val key: String,
    val result: RiskResult,
    val shortUrl: String?,
    val resolutionState: ShortLinkResolutionState,
    val safeBrowsingState: SafeBrowsingScanState,
    val eventId: String?,
)

/**
 * Top-level screen: a fixed header, then a scrolling column with the summary card, the per-link
 * list when there are several links, the privacy notice and a close button.
 */
@Composable
private fun SharedLinkScanScreen(
    items: List<SharedScanItem>,
    onClose: () -> Unit,
    onOpenSafeRoute: (RiskResult) -> Unit,
    onResolveShortUrl: (String) -> Unit,
    onDeclineShortUrl: (String) -> Unit,
) {
    /**
     * The list of keys identifies the current share. updateItem keeps every key, so only a new
     * receiveShare changes this list.
     */
    val itemKeys = items.map { it.key }
    /**
     * Keyed on itemKeys, so a new share resets visibility to false and the effect sets it true
     * again, replaying the enter animation. Updates within the same share do not replay it.
     */
    var isVisible by remember(itemKeys) { mutableStateOf(false) }
    LaunchedEffect(itemKeys) {
        isVisible = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeNexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ShareScanHeader(onClose = onClose)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            AnimatedVisibility(
                visible = isVisible,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 8 }),
            ) {
                Column {
                    // No items means that no link was found or that the share was not plain text.
                    if (items.isEmpty()) {
                        NoSharedLinkCard()
                    } else {
                        ShareScanSummary(
                            items = items,
                            onOpenSafeRoute = onOpenSafeRoute,
                            onResolveShortUrl = onResolveShortUrl,
                            onDeclineShortUrl = onDeclineShortUrl,
                        )

                        // With one link the summary card already holds that link's panels, so
                        // separate cards appear only when there are two or more links.
                        if (items.size > 1) {
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "링크별 검사 결과",
                                color = NormeNexColors.ink,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            items.forEachIndexed { index, item ->
                                SharedResultCard(
                                    item = item,
                                    onOpenSafeRoute = onOpenSafeRoute,
                                    onResolveShortUrl = onResolveShortUrl,
                                    onDeclineShortUrl = onDeclineShortUrl,
                                )
                                // Spacing is added only between cards, not after the last one.
                                if (index != items.lastIndex) {
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                        }
                    }

                    // The notice and the close button are shown in every case, including when no
                    // link was found.
                    Spacer(modifier = Modifier.height(18.dp))
                    PrivacyNotice()
                    Spacer(modifier = Modifier.height(13.dp))

                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(49.dp),
                        shape = RoundedCornerShape(15.dp),
                        border = BorderStroke(1.dp, NormeNexColors.lineStrong),
                    ) {
                        Text(text = "닫기")
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Header row with the mark, two title lines and a close action. The weighted spacer pushes the
 * close button to the right edge.
 */
@Composable
private fun ShareScanHeader(onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ShieldMark(modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.size(10.dp))
        Column {
            Text(
                text = "NormeNex",
                color = NormeNexColors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "공유 링크 검사",
                color = NormeNexColors.muted,
                fontSize = 9.sp,
                letterSpacing = 0.8.sp,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        TextButton(
            onClick = onClose,
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) {
            Text(text = "닫기 ›")
        }
    }
}

/**
 * Summary card built from the riskiest item, with extra per-item detail only when exactly one link
 * was shared.
 */
@Composable
private fun ShareScanSummary(
    items: List<SharedScanItem>,
    onOpenSafeRoute: (RiskResult) -> Unit,
    onResolveShortUrl: (String) -> Unit,
    onDeclineShortUrl: (String) -> Unit,
) {
    // The summary reflects the riskiest of the shared links.
    val highestRiskItem = items.maxByOrNull { it.result.riskRank() } ?: return
    // maxByOrNull keeps the first of several equally ranked items, so with two HIGH links the
    // earlier one leads. An empty list returns before anything is drawn.
    val result = highestRiskItem.result
    // Non-null only for exactly one item. In that case the card also shows the item's domain,
    // detail, both panels and the safe-route button.
    val singleItem = items.singleOrNull()
    // True while any item is still Checking, and this takes priority over the completion label.
    val isChecking = items.any { it.safeBrowsingState == SafeBrowsingScanState.Checking }
    val isClear = result.level == RiskLevel.CLEAR
    // Colours follow the leading item's level, and a CLEAR result always uses the soft mint
    // background.
    val accent = result.level.shareRiskAccent()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isClear) NormeNexColors.mintSoft else result.level.shareRiskBackground(),
        ),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.28f)),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(accent, CircleShape),
                )
                Spacer(modifier = Modifier.size(8.dp))
                // Label order: checking first, then a plain completion label for one item.
                // Otherwise the count is shown, so three finished items read as a three-link
                // completion.
                Text(
                    text = when {
                        isChecking -> "알려진 위협 목록 확인 중"
                        items.size == 1 -> "검사 완료"
                        else -> "${items.size}개 링크 검사 완료"
                    },
                    color = accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp,
                )
            }

            Spacer(modifier = Modifier.height(15.dp))
            // For CLEAR, a fixed no-signal line replaces the analyzer's headline.
            Text(
                text = if (isClear) "위험 신호를 찾지 못했어요" else result.headline,
                color = NormeNexColors.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 31.sp,
            )
            if (singleItem != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = singleItem.result.sharedDomain(),
                    color = NormeNexColors.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!isClear) {
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = singleItem.result.detail,
                        color = NormeNexColors.muted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
                ShortLinkResolutionPanel(
                    item = singleItem,
                    onResolveShortUrl = onResolveShortUrl,
                    onDeclineShortUrl = onDeclineShortUrl,
                )
                SafeBrowsingPanel(item = singleItem)
                // The safe-route button is hidden for CLEAR and while consent is pending or
                // resolution is running. After a decline, a failure or a resolution it opens the
                // current result's route.
                if (!isClear &&
                    singleItem.resolutionState !is ShortLinkResolutionState.AwaitingConsent &&
                    singleItem.resolutionState !is ShortLinkResolutionState.Resolving
                ) {
                    Spacer(modifier = Modifier.height(15.dp))
                    SafeRouteButton(
                        result = singleItem.result,
                        onOpenSafeRoute = onOpenSafeRoute,
                    )
                }
            }

            // Shown only for several non-clear links. For example, one CRITICAL and two CLEAR
            // links display the CRITICAL headline together with this note.
            if (items.size > 1 && !isClear) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "공유된 링크 중 가장 높은 위험도를 기준으로 표시합니다.",
                    color = NormeNexColors.muted,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * Card for one link in the multi-link list: level badge, numeric score, domain and detail, then
 * the same panels and safe-route rule as the single-link summary.
 */
@Composable
private fun SharedResultCard(
    item: SharedScanItem,
    onOpenSafeRoute: (RiskResult) -> Unit,
    onResolveShortUrl: (String) -> Unit,
    onDeclineShortUrl: (String) -> Unit,
) {
    val result = item.result
    val isClear = result.level == RiskLevel.CLEAR
    val accent = result.level.shareRiskAccent()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        Column(modifier = Modifier.padding(17.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = accent.copy(alpha = 0.11f),
                ) {
                    Text(
                        text = result.level.shareRiskLabel(),
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "위험도 ${result.score}",
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = result.sharedDomain(),
                color = NormeNexColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(5.dp))
            // For CLEAR, the fixed no-signal text replaces the analyzer's detail.
            Text(
                text = if (isClear) "위험 신호를 찾지 못했어요" else result.detail,
                color = NormeNexColors.muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            ShortLinkResolutionPanel(
                item = item,
                onResolveShortUrl = onResolveShortUrl,
                onDeclineShortUrl = onDeclineShortUrl,
            )
            SafeBrowsingPanel(item = item)
            // Same visibility rule as the summary: the button is hidden for CLEAR, AwaitingConsent
            // and Resolving.
            if (!isClear &&
                item.resolutionState !is ShortLinkResolutionState.AwaitingConsent &&
                item.resolutionState !is ShortLinkResolutionState.Resolving
            ) {
                Spacer(modifier = Modifier.height(13.dp))
                SafeRouteButton(
                    result = result,
                    onOpenSafeRoute = onOpenSafeRoute,
                )
            }
        }
    }
}

/**
 * Renders the known-threat lookup state. WaitingForDestination and Skipped draw nothing at all,
 * not even spacing.
 */
@Composable
private fun SafeBrowsingPanel(item: SharedScanItem) {
    // Read here during composition because a composition local cannot be read inside the click
    // lambda.
    val uriHandler = LocalUriHandler.current
    when (val state = item.safeBrowsingState) {
        SafeBrowsingScanState.WaitingForDestination -> Unit
        SafeBrowsingScanState.Checking -> {
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = Color.White.copy(alpha = 0.72f),
            ) {
                Row(
                    modifier = Modifier.padding(13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = NormeNexColors.ink,
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    Text(
                        text = "최종 목적지를 Google의 알려진 위협 목록과 대조하고 있어요.",
                        color = NormeNexColors.muted,
                        fontSize = 10.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        SafeBrowsingScanState.NoMatch -> {
            Spacer(modifier = Modifier.height(12.dp))
            ResolutionMessage(
                message = "Google의 알려진 위협 목록에서는 발견되지 않았어요. 안전함을 보증하는 결과는 아닙니다.",
                color = NormeNexColors.greenInk,
            )
        }
        SafeBrowsingScanState.ThreatMatch -> {
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = Color(0xFFFFEEEE),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(13.dp),
                ) {
                    Text(
                        text = "Google 위협 정보와 정확히 일치했습니다. 링크를 열지 않는 편이 안전해요.",
                        color = Color(0xFFC43A32),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = "Advisory provided by Google  ›",
                        modifier = Modifier.clickable {
                            // Opens the advisory attribution page through the platform URI
                            // handler.
                            uriHandler.openUri(GOOGLE_SAFE_BROWSING_ADVISORY_URL)
                        },
                        color = NormeNexColors.greenInk,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        SafeBrowsingScanState.Skipped -> Unit
        is SafeBrowsingScanState.Unavailable -> {
            // Unavailable carries the message the activity chose for the specific failure.
            Spacer(modifier = Modifier.height(12.dp))
            ResolutionMessage(
                message = state.message,
                color = NormeNexColors.warning,
            )
        }
    }
}

/**
 * Renders the short-link consent flow. Only AwaitingConsent offers buttons, and both send the
 * item's key back to the activity.
 */
@Composable
private fun ShortLinkResolutionPanel(
    item: SharedScanItem,
    onResolveShortUrl: (String) -> Unit,
    onDeclineShortUrl: (String) -> Unit,
) {
    when (val state = item.resolutionState) {
        ShortLinkResolutionState.NotRequired -> Unit
        ShortLinkResolutionState.AwaitingConsent -> {
            Spacer(modifier = Modifier.height(15.dp))
            Surface(
                shape = RoundedCornerShape(17.dp),
                color = Color.White.copy(alpha = 0.72f),
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = "단축 링크의 목적지를 확인할까요?",
                        color = NormeNexColors.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = "동의하면 NormeNex 클라우드가 단축 링크와 이동 경로를 확인합니다. 링크 제공자에게 접속 기록이 남을 수 있어요.",
                        color = NormeNexColors.muted,
                        fontSize = 10.sp,
                        lineHeight = 16.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Declining calls declineShortUrl, which makes no request.
                        OutlinedButton(
                            onClick = { onDeclineShortUrl(item.key) },
                            modifier = Modifier
                                .weight(1f)
                                .height(43.dp),
                            shape = RoundedCornerShape(13.dp),
                            border = BorderStroke(1.dp, NormeNexColors.lineStrong),
                        ) {
                            Text(text = "하지 않기")
                        }
                        // Consenting calls resolveShortUrl for this key; repeated taps stop once
                        // the state is Resolving.
                        Button(
                            onClick = { onResolveShortUrl(item.key) },
                            modifier = Modifier
                                .weight(1f)
                                .height(43.dp),
                            shape = RoundedCornerShape(13.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = NormeNexColors.ink,
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(text = "동의하고 확인")
                        }
                    }
                }
            }
        }
        ShortLinkResolutionState.Resolving -> {
            Spacer(modifier = Modifier.height(14.dp))
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = Color.White.copy(alpha = 0.72f),
            ) {
                Row(
                    modifier = Modifier.padding(13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = NormeNexColors.ink,
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    Text(
                        text = "클라우드에서 이동 경로를 확인하고 있어요",
                        color = NormeNexColors.muted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        is ShortLinkResolutionState.Resolved -> {
            // Shows the final domain and the redirect count reported by the resolver.
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = NormeNexColors.mintSoft,
            ) {
                Text(
                    text = "최종 주소 ${state.finalDomain} · ${state.redirectCount}회 이동 확인",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(13.dp),
                    color = NormeNexColors.greenInk,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                )
            }
        }
        ShortLinkResolutionState.Declined -> {
            Spacer(modifier = Modifier.height(12.dp))
            ResolutionMessage(
                message = "최종 목적지를 확인하지 않았어요.",
                color = NormeNexColors.muted,
            )
        }
        is ShortLinkResolutionState.Failed -> {
            // Shows the failure message chosen in resolveShortUrl or the enrollment text.
            Spacer(modifier = Modifier.height(12.dp))
            ResolutionMessage(
                message = state.message,
                color = NormeNexColors.warning,
            )
        }
    }
}

/**
 * Shared translucent box for status messages in both panels, with the text colour chosen by the
 * caller.
 */
@Composable
private fun ResolutionMessage(
    message: String,
    color: Color,
) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = Color.White.copy(alpha = 0.72f),
    ) {
        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            color = color,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Button labelled with the result's safe-route label. A tap passes the whole result so the
 * activity can open its URL.
 */
@Composable
private fun SafeRouteButton(
    result: RiskResult,
    onOpenSafeRoute: (RiskResult) -> Unit,
) {
    Button(
        onClick = { onOpenSafeRoute(result) },
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = NormeNexColors.ink,
            contentColor = Color.White,
        ),
    ) {
        Text(
            text = result.safeRoute.label,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Shown in place of the summary when the share produced no items.
 */
@Composable
private fun NoSharedLinkCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = "공유된 링크를 찾지 못했어요",
                color = NormeNexColors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "텍스트가 공유되었지만 SafeDot이 검사할 http 또는 https 링크가 없어요.",
                color = NormeNexColors.muted,
                fontSize = 11.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Fixed privacy note shown below the results on every screen.
 */
@Composable
private fun PrivacyNotice() {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = NormeNexColors.mintSoft,
    ) {
        Text(
            text = "웹 검색을 하지 않고, 요청한 단축 링크 확인 외에는 공유된 링크 전체를 서버로 보내지 않습니다.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            color = NormeNexColors.greenInk,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Maps each enrollment outcome to user-facing text. SUCCESS gives empty text, and this file only
 * calls the function for other outcomes. The when must cover the whole enum, so any new outcome
 * needs a branch here before the code compiles.
 */
internal fun cloudConnectionMessage(result: EnrollmentResult): String =
    when (result) {
        EnrollmentResult.SUCCESS -> ""
        EnrollmentResult.RATE_LIMITED -> "클라우드 요청이 많아요. 잠시 후 다시 시도해 주세요."
        EnrollmentResult.DEVICE_REVOKED -> "관리자에 의해 이 기기의 클라우드 연결이 차단되어 있어요."
        EnrollmentResult.IDENTITY_ERROR -> "기기 보안 정보를 만들지 못했어요. 앱을 다시 실행해 주세요."
        EnrollmentResult.NETWORK_ERROR -> "클라우드에 연결하지 못했어요. 인터넷 연결을 확인해 주세요."
        EnrollmentResult.SERVER_NOT_CONFIGURED -> "이 앱에서는 클라우드 보호 주소를 확인할 수 없어요."
        EnrollmentResult.INVALID_CODE -> "클라우드 연결을 완료하지 못했어요."
    }

/**
 * Target of the attribution link in the threat-match panel.
 */
private const val GOOGLE_SAFE_BROWSING_ADVISORY_URL =
    "https://developers.google.com/safe-browsing/v4/advisory"

/**
 * Orders levels for maxByOrNull in the summary: CLEAR is 0, CAUTION 1, HIGH 2 and CRITICAL 3.
 */
private fun RiskResult.riskRank(): Int = when (level) {
    RiskLevel.CRITICAL -> 3
    RiskLevel.HIGH -> 2
    RiskLevel.CAUTION -> 1
    RiskLevel.CLEAR -> 0
}

/**
 * Badge text for each level on the per-link cards.
 */
private fun RiskLevel.shareRiskLabel(): String = when (this) {
    RiskLevel.CLEAR -> "특이점 없음"
    RiskLevel.CAUTION -> "주의"
    RiskLevel.HIGH -> "높은 위험"
    RiskLevel.CRITICAL -> "매우 위험"
}

/**
 * Accent colour for each level, used by dots, badges, scores and the summary border, which draws
 * it at 28% alpha.
 */
private fun RiskLevel.shareRiskAccent(): Color = when (this) {
    RiskLevel.CLEAR -> NormeNexColors.greenInk
    RiskLevel.CAUTION -> Color(0xFFAE7410)
    RiskLevel.HIGH -> Color(0xFFD15C22)
    RiskLevel.CRITICAL -> Color(0xFFC43A32)
}

/**
 * Summary background for non-clear results. CLEAR maps to the same mint the summary uses directly.
 */
private fun RiskLevel.shareRiskBackground(): Color = when (this) {
    RiskLevel.CLEAR -> NormeNexColors.mintSoft
    RiskLevel.CAUTION -> Color(0xFFFFF7E8)
    RiskLevel.HIGH -> Color(0xFFFFF1E9)
    RiskLevel.CRITICAL -> Color(0xFFFFEEEE)
}

/**
 * Host of the first URL: a URL whose host is shop.test gives shop.test. A URI without a host, a
 * parse error or an empty list all give the fallback label, because runCatching also catches the
 * exception thrown by first on an empty list.
 */
private fun RiskResult.sharedDomain(): String =
    runCatching { URI(urls.first()).host ?: "공유된 링크" }
        .getOrDefault("공유된 링크")
