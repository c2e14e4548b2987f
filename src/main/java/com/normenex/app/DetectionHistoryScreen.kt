/*
 * Renders the locally stored detection history as a scrolling list of cards, plus a detail page
 * for one event that lets the user report it. DetectionHistoryScreen holds no state: it draws the
 * events it is given and passes the tapped event to onOpenEvent, so the caller owns navigation.
 * DetectionDetailScreen shows a risk badge, the analysis details and two report buttons. A button
 * only records which report type is pending, and onReport runs only after the user confirms in
 * ReportConfirmationDialog. Private helpers supply the shared header, the info rows and the
 * mappings from RiskLevel and DetectionReportType to colors and labels.
 */
package com.normenex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenex.app.dashboard.DetectionEvent
import com.normenex.app.dashboard.DetectionReportType
import com.normenex.app.dashboard.ReportDeliveryState
import com.normenex.app.reporting.ReportSubmissionClient
import com.normenex.app.risk.RiskLevel
import com.normenex.app.risk.SafeBrowsingVerdict

/**
 * One constant serves as both the link text in the Safe Browsing notice and the address opened
 * when the notice is tapped, so the two cannot drift apart.
 */
private const val GOOGLE_SAFE_BROWSING_ADVISORY_URL =
    "https://developers.google.com/safe-browsing/v4/advisory"

/**
 * Events are drawn in the order given, with no sorting, filtering or de-duplication here, and the
 * count in the summary line is simply events.size.
 */
@Composable
fun DetectionHistoryScreen(
    events: List<DetectionEvent>,
    onBack: () -> Unit,
    onOpenEvent: (DetectionEvent) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeNexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        DetectionPageHeader(title = "최근 탐지 내역", onBack = onBack)

        // weight(1f) gives the scrolling area all the height left below the header. Because it
        // uses verticalScroll with forEach rather than a lazy list, every card is composed at
        // once, so the work grows with the length of the list.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            // The summary text depends on the list: an empty list shows the no-records sentence,
            // and a list of 3 events shows "최근 3건 · 이 기기에만 저장", meaning three recent items kept
            // only on this device.
            Text(
                text = if (events.isEmpty()) {
                    "저장된 탐지 기록이 없습니다."
                } else {
                    "최근 ${events.size}건 · 이 기기에만 저장"
                },
                color = NormeNexColors.muted,
                fontSize = 11.sp,
            )

            Spacer(Modifier.height(15.dp))

            // The empty state replaces the card list entirely rather than appearing below it.
            if (events.isEmpty()) {
                EmptyDetectionHistory()
            } else {
                // Each onClick lambda captures its own event, so a tap hands onOpenEvent the exact
                // DetectionEvent behind that card.
                events.forEach { event ->
                    DetectionHistoryCard(event = event, onClick = { onOpenEvent(event) })
                    Spacer(Modifier.height(10.dp))
                }
            }

            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * Reporting takes two steps here. The buttons only set confirmationType, and the dialog's confirm
 * action calls onReport with that type and then clears it. Whether the report is stored or sent is
 * left to the caller.
 */
@Composable
fun DetectionDetailScreen(
    event: DetectionEvent,
    onBack: () -> Unit,
    onReport: (DetectionReportType) -> Unit,
) {
    // The state is keyed on event.id, so a pending confirmation is dropped when this composable is
    // reused for a different event. A null value means no dialog is showing.
    var confirmationType by remember(event.id) { mutableStateOf<DetectionReportType?>(null) }
    // The context is read only so that ReportSubmissionClient.isConfigured can choose the delivery
    // message below.
    val context = LocalContext.current
    // The accent is worked out once per composition and tints both the level badge and the score
    // text, so they always match.
    val accent = riskAccent(event.level)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeNexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        DetectionPageHeader(title = "탐지 상세", onBack = onBack)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, NormeNexColors.line),
            ) {
                Column(Modifier.padding(19.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // RoundedCornerShape(50) takes a percentage, which makes the badge a pill.
                        // Its background is the accent at 12% alpha, with the label drawn in the
                        // full accent color.
                        Surface(shape = RoundedCornerShape(50), color = accent.copy(alpha = 0.12f)) {
                            Text(
                                riskLabel(event.level),
                                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = accent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        // This weighted spacer takes up the free width, which pushes the score to
                        // the right edge of the row.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "위험도 ${event.score}",
                            color = accent,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        event.title,
                        color = NormeNexColors.ink,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 28.sp,
                    )
                    Spacer(Modifier.height(7.dp))
                    Text(
                        "${event.sourceLabel} · ${event.timeLabel}",
                        color = NormeNexColors.muted,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            DetectionInformationCard(event = event)

            Spacer(Modifier.height(22.dp))
            Text(
                "이 탐지가 정확했나요?",
                color = NormeNexColors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                "사용자의 신고는 탐지 규칙과 공식 도메인 목록을 개선하는 데 사용됩니다.",
                color = NormeNexColors.muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(13.dp))
            // When detectedDomain is null, both report buttons and the delivery message are left
            // out. Because of this, onReport can only be reached for events that carry a domain.
            if (event.detectedDomain == null) {
                Surface(
                    shape = RoundedCornerShape(17.dp),
                    color = Color(0xFFFFF4E6),
                ) {
                    Text(
                        "이 기록은 이전 버전에서 생성되어 신고할 도메인 정보가 없습니다.",
                        modifier = Modifier.padding(14.dp),
                        color = Color(0xFF7A3E0D),
                        fontSize = 10.sp,
                        lineHeight = 16.sp,
                    )
                }
            } else {
                // An existing report is summarized above the buttons. The buttons stay enabled, so
                // the user can pick a type again, and how a repeat report is handled is up to
                // onReport.
                event.reportType?.let { reportType ->
                    SavedReportCard(
                        reportType = reportType,
                        deliveryState = event.reportDeliveryState,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedButton(
                    onClick = { confirmationType = DetectionReportType.FALSE_POSITIVE },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = NormeNexColors.ink),
                    border = BorderStroke(1.dp, NormeNexColors.lineStrong),
                    contentPadding = PaddingValues(vertical = 13.dp),
                ) {
                    Text("오탐으로 신고", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(9.dp))
                Button(
                    onClick = { confirmationType = DetectionReportType.PHISHING },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NormeNexColors.ink,
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(vertical = 13.dp),
                ) {
                    Text("피싱 사이트로 신고", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(12.dp))
                // The first matching condition wins. SENT shows the delivered message whatever the
                // client setup is. Any other state, including null, shows the pending text when
                // isConfigured returns true, and the still-connecting text otherwise. isConfigured
                // is called again on every recomposition.
                val deliveryMessage = if (event.reportDeliveryState == ReportDeliveryState.SENT) {
                    "관리자 서버로 안전하게 전송되었습니다. 메시지·공유 원문, 발신자, URL 경로와 검색값은 포함하지 않았습니다."
                } else if (ReportSubmissionClient.isConfigured(context)) {
                    "현재 신고는 전송 대기 중이며 네트워크 연결 시 자동으로 다시 전송합니다. 메시지·공유 원문, 발신자, URL 경로와 검색값은 포함하지 않습니다."
                } else {
                    "신고 전송을 위한 익명 보호 연결을 준비하고 있습니다. 연결되면 자동으로 전송하며 메시지·공유 원문, 발신자, URL 경로와 검색값은 포함하지 않습니다."
                }
                Surface(
                    shape = RoundedCornerShape(17.dp),
                    color = NormeNexColors.mintSoft,
                ) {
                    Text(
                        deliveryMessage,
                        Modifier.padding(14.dp),
                        color = NormeNexColors.greenInk,
                        fontSize = 10.sp,
                        lineHeight = 16.sp,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is declared outside the layout Column because AlertDialog draws in its own
    // window. A tap outside, the back action and Cancel all clear the pending type without
    // reporting, and confirming calls onReport before clearing it.
    confirmationType?.let { type ->
        ReportConfirmationDialog(
            reportType = type,
            domain = event.detectedDomain,
            onConfirm = {
                onReport(type)
                confirmationType = null
            },
            onDismiss = { confirmationType = null },
        )
    }
}

/**
 * The header has a fixed height of 64dp. It shows a text glyph as the back button, which calls
 * onBack, followed by the page title.
 */
@Composable
private fun DetectionPageHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onBack,
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Text("‹", color = NormeNexColors.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Text(title, color = NormeNexColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Each history card is a row with a colored level dot, a text column that takes the spare width,
 * the numeric score and a chevron. The whole card is clickable.
 */
@Composable
private fun DetectionHistoryCard(event: DetectionEvent, onClick: () -> Unit) {
    val accent = riskAccent(event.level)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).background(accent, CircleShape))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A long title is cut to a single line with an ellipsis, which keeps every card in
                // the list the same height.
                Text(
                    event.title,
                    color = NormeNexColors.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // When a domain exists it takes the second line, and the source and time move to
                // the smaller line below it. Without a domain, the source and time appear here
                // instead, so that line is shown exactly once either way.
                Text(
                    event.detectedDomain ?: "${event.sourceLabel} · ${event.timeLabel}",
                    color = NormeNexColors.muted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (event.detectedDomain != null) {
                    Text(
                        "${event.sourceLabel} · ${event.timeLabel}",
                        color = NormeNexColors.muted,
                        fontSize = 9.sp,
                    )
                }
                // Only the report type is shown in the list; the delivery state appears only on
                // the detail page.
                event.reportType?.let { reportType ->
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = reportLabel(reportType),
                        color = NormeNexColors.greenInk,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(9.dp))
            Text(
                event.score.toString(),
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.width(6.dp))
            Text("›", color = NormeNexColors.muted, fontSize = 20.sp)
        }
    }
}

/**
 * Lists the detected domain, the claimed organization if there is one, and the reasons behind the
 * verdict. It adds a Safe Browsing disclosure only when the verdict is a threat match.
 */
@Composable
private fun DetectionInformationCard(event: DetectionEvent) {
    val uriHandler = LocalUriHandler.current

    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                "분석 정보",
                color = NormeNexColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(14.dp))
            DetectionInfoRow(
                label = "탐지된 도메인",
                value = event.detectedDomain ?: "이전 버전 기록",
            )
            // The claimed organization row and its spacing are added only when claimedOrganization
            // is not null.
            event.claimedOrganization?.let { organization ->
                Spacer(Modifier.height(10.dp))
                DetectionInfoRow(label = "사칭 의심 기관", value = organization)
            }
            Spacer(Modifier.height(15.dp))
            Text("판단 근거", color = NormeNexColors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // An empty reasons list shows an explanatory note in place of the bullet list, so this
            // section is never blank.
            if (event.reasons.isEmpty()) {
                Text(
                    "이 기록은 상세 근거 저장 기능이 추가되기 전에 생성되었습니다.",
                    color = NormeNexColors.muted,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            } else {
                event.reasons.forEach { reason ->
                    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        // The 6dp top padding moves the 5dp dot down to roughly the middle of the
                        // first 17sp text line instead of leaving it at the row's top edge.
                        Box(Modifier.padding(top = 6.dp).size(5.dp).background(NormeNexColors.warning, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text(reason, color = NormeNexColors.ink, fontSize = 11.sp, lineHeight = 17.sp)
                    }
                }
            }

            // Only THREAT_MATCH shows the notice that part of an anonymized URL was checked with
            // Google's service. Any other verdict shows nothing here.
            if (event.safeBrowsingVerdict == SafeBrowsingVerdict.THREAT_MATCH) {
                Spacer(Modifier.height(13.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable {
                        uriHandler.openUri(GOOGLE_SAFE_BROWSING_ADVISORY_URL)
                    },
                    shape = RoundedCornerShape(13.dp),
                    color = NormeNexColors.mintSoft,
                ) {
                    Text(
                        text = "익명화된 URL 일부를 Google 서비스로 전송해 확인했습니다. 원문 URL은 전송하지 않았습니다.\n개인정보 처리: $GOOGLE_SAFE_BROWSING_ADVISORY_URL",
                        modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
                        color = NormeNexColors.greenInk,
                        fontSize = 9.sp,
                        lineHeight = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * A fixed 92dp label column lines the values up across rows. The value takes the remaining width
 * and wraps, and top alignment keeps the label beside the value's first line.
 */
@Composable
private fun DetectionInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(92.dp), color = NormeNexColors.muted, fontSize = 10.sp)
        Text(value, Modifier.weight(1f), color = NormeNexColors.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The delivery state is nullable, and null gets the same local-pending wording as any other state
 * that is not SENT.
 */
@Composable
private fun SavedReportCard(
    reportType: DetectionReportType,
    deliveryState: ReportDeliveryState?,
) {
    // The checkmark circle and mint background match the delivery message box, which visually
    // groups the saved report with its status.
    Surface(shape = RoundedCornerShape(17.dp), color = NormeNexColors.mintSoft) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(27.dp).background(NormeNexColors.mint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = NormeNexColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(reportLabel(reportType), color = NormeNexColors.greenInk, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Text(
                    if (deliveryState == ReportDeliveryState.SENT) "관리자 서버 전송 완료" else "이 기기의 전송 대기 기록에 저장됨",
                    color = NormeNexColors.muted,
                    fontSize = 9.sp,
                )
            }
        }
    }
}

/**
 * Every string and the confirm button color depend only on isFalsePositive. Any type other than
 * FALSE_POSITIVE is treated as a phishing report.
 */
@Composable
private fun ReportConfirmationDialog(
    reportType: DetectionReportType,
    domain: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // PHISHING is the only other value that reportLabel handles, so this boolean covers both
    // types.
    val isFalsePositive = reportType == DetectionReportType.FALSE_POSITIVE
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    if (isFalsePositive) "오탐 신고 저장" else "피싱 신고 저장",
                    color = if (isFalsePositive) NormeNexColors.greenInk else NormeNexColors.warning,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("취소") }
        },
        title = {
            Text(
                if (isFalsePositive) "오탐으로 신고할까요?" else "피싱 사이트로 신고할까요?",
            )
        },
        text = {
            val body = buildString {
                // The body is built in up to three parts: the description of the chosen type, an
                // optional domain line, and a closing note that the full message and URL path are
                // left out.
                append(
                    if (isFalsePositive) {
                        "정상 사이트를 위험하게 탐지한 경우에 선택해 주세요."
                    } else {
                        "개인정보 탈취나 결제를 유도하는 사이트로 의심될 때 선택해 주세요."
                    },
                )
                // With a null domain the middle line is skipped, so the description leads straight
                // into the closing note.
                if (domain != null) {
                    append("\n\n신고 도메인: ")
                    append(domain)
                }
                append("\n\n전체 메시지와 URL 경로는 신고에 포함되지 않습니다.")
            }
            Text(body)
        },
    )
}

/**
 * Shown in place of the card list when there are no events. It explains that shared texts, emails
 * and links create records kept on this device.
 */
@Composable
private fun EmptyDetectionHistory() {
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("기록 없음", color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(7.dp))
            Text(
                "분석할 문자, 이메일, 링크를 공유하면 탐지 내역이 이 기기에 저장됩니다.",
                color = NormeNexColors.muted,
                fontSize = 10.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * The when expression must cover every case, so adding a RiskLevel value will not compile until it
 * is mapped here. CRITICAL and HIGH share the warning color, and CAUTION uses an inline amber.
 */
private fun riskAccent(level: RiskLevel): Color = when (level) {
    RiskLevel.CRITICAL, RiskLevel.HIGH -> NormeNexColors.warning
    RiskLevel.CAUTION -> Color(0xFFAE8B10)
    RiskLevel.CLEAR -> NormeNexColors.greenInk
}

/**
 * This function is internal so other code in the module can reuse the same wording. Each of the
 * four levels maps to its own label.
 */
internal fun riskLabel(level: RiskLevel): String = when (level) {
    RiskLevel.CRITICAL -> "매우 위험"
    RiskLevel.HIGH -> "위험 가능성"
    RiskLevel.CAUTION -> "확인 필요"
    RiskLevel.CLEAR -> "특이점 낮음"
}

/**
 * The history card and SavedReportCard both use these labels, so the wording for a report stays
 * the same on the list and on the detail page.
 */
private fun reportLabel(type: DetectionReportType): String = when (type) {
    DetectionReportType.FALSE_POSITIVE -> "오탐으로 신고됨"
    DetectionReportType.PHISHING -> "피싱 사이트로 신고됨"
}
