/*
 * Renders the home screen after onboarding and picks one of three full-screen views from two
 * pieces of saved state: an open detection, the history list, or the scrolling dashboard. All data
 * comes in as parameters, and changes to protection, apps, records, cloud protection and reports
 * go back out through the callbacks. Device enrollment is the exception, since the connection card
 * calls DeviceEnrollmentClient and DeviceEnrollmentStore itself. Cloud enabling is asynchronous:
 * the card passes a completion lambda into onEnableCloudProtection and leaves its connecting state
 * when that lambda gets an EnrollmentResult. Confirmations go through ConfirmDialog, which closes
 * before it runs its action.
 */
package com.normenex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenex.app.dashboard.DashboardSnapshot
import com.normenex.app.dashboard.DetectionEvent
import com.normenex.app.dashboard.DetectionReportType
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.reporting.EnrollmentResult
import com.normenex.app.settings.ProtectedApp

/**
 * Home after onboarding: the dashboard, protection and cloud settings, device connection and the
 * detection history, which opens over it.
 */
@Composable
fun NormeNexHome(
    notificationAccess: Boolean,
    overlayAccess: Boolean,
    protectionEnabled: Boolean,
    protectedApps: List<ProtectedApp>,
    dashboard: DashboardSnapshot,
    deviceEnrolled: Boolean,
    realtimeCloudProtection: Boolean,
    onOpenNotificationAccess: () -> Unit,
    onOpenOverlayAccess: () -> Unit,
    onProtectionEnabledChanged: (Boolean) -> Unit,
    onAppEnabledChanged: (String, Boolean) -> Unit,
    onClearDashboard: () -> Unit,
    onEnableCloudProtection: ((EnrollmentResult) -> Unit) -> Unit,
    onDisableCloudProtection: () -> Unit,
    onSubmitReport: (String, DetectionReportType) -> Unit,
) {
    // Both navigation values use rememberSaveable, so the chosen view survives configuration
    // changes; only the event id is saved, not the event itself.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    var openEventId by rememberSaveable { mutableStateOf<String?>(null) }
    // The event is looked up by id in the current snapshot on every recomposition. If it leaves
    // recentEvents, for example after records are cleared, openEvent becomes null and the history
    // or dashboard shows again, while openEventId keeps its old value.
    val openEvent = dashboard.recentEvents.firstOrNull { it.id == openEventId }
    // Back is taken over only while a sub-view is showing, and it unwinds one level. From a detail
    // it goes to the history if showHistory is still true, otherwise to the dashboard; from the
    // history it goes to the dashboard. On the dashboard the handler is disabled, so the system
    // handles back.
    BackHandler(enabled = showHistory || openEvent != null) {
        if (openEvent != null) openEventId = null else showHistory = false
    }
    when {
        // The detail is checked before the history because both can be set at once when an event
        // is opened from the history list.
        openEvent != null -> Column(Modifier.fillMaxSize().background(NormeNexColors.background).statusBarsPadding()) {
            // This button clears both values and goes straight home. The detail screen's own
            // onBack clears only the id, which returns to the history if it was open.
            TextButton(
                onClick = {
                    openEventId = null
                    showHistory = false
                },
                modifier = Modifier.padding(horizontal = 10.dp),
                content = MainActivitySingletons.backHomeLabel,
            )
            // weight(1f) gives the detail screen all the height left below the home button.
            Box(Modifier.weight(1f)) {
                // openEvent is a smart-cast local here, so a report is always sent with the id of
                // the event that is being shown.
                DetectionDetailScreen(
                    event = openEvent,
                    onBack = { openEventId = null },
                    onReport = { type -> onSubmitReport(openEvent.id, type) },
                )
            }
        }
        // Opening an event only sets the id and leaves showHistory true, so going back from the
        // detail returns to this list.
        showHistory -> DetectionHistoryScreen(
            events = dashboard.recentEvents,
            onBack = { showHistory = false },
            onOpenEvent = { openEventId = it.id },
        )
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(NormeNexColors.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            // The weighted spacer pushes the protection status to the end of the fixed 68dp
            // header.
            Row(Modifier.height(68.dp), verticalAlignment = Alignment.CenterVertically) {
                ShieldMark(Modifier.size(32.dp))
                Spacer(Modifier.width(10.dp))
                Text("NormeNex", color = NormeNexColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                // The status follows only protectionEnabled; missing notification or overlay
                // access does not change it.
                Text(
                    if (protectionEnabled) "보호 중" else "보호 꺼짐",
                    color = if (protectionEnabled) NormeNexColors.greenInk else NormeNexColors.warning,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            DashboardCard(dashboard)
            Spacer(Modifier.height(14.dp))
            // An event opened here does not set showHistory, so going back from its detail returns
            // straight to the dashboard.
            RecentEventsCard(dashboard.recentEvents, onSeeAll = { showHistory = true }, onOpenEvent = { openEventId = it.id })
            SectionTitle("보호 설정")
            WhiteCard {
                AccessRows(notificationAccess, overlayAccess, onOpenNotificationAccess, onOpenOverlayAccess)
                OnboardingDivider()
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("실시간 링크 보호", Modifier.weight(1f), color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    Switch(checked = protectionEnabled, onCheckedChange = onProtectionEnabledChanged)
                }
                // With no apps there is only the note. Otherwise each app row is preceded by a
                // divider, so the first divider also separates it from the master switch.
                if (protectedApps.isEmpty()) {
                    OnboardingScreenSingletons.unsupportedMessengerNote()
                }
                protectedApps.forEach { app ->
                    OnboardingDivider()
                    AppSwitchRow(app, onAppEnabledChanged)
                }
            }
            SectionTitle("클라우드 보호")
            // Holds its own consent dialog and connecting state; the caller only supplies the
            // current flag and the two callbacks.
            CloudProtectionCard(realtimeCloudProtection, onEnableCloudProtection, onDisableCloudProtection)
            SectionTitle("관리자 서버 연결")
            // Only the enrolled flag is passed in. The card enrolls and disconnects by itself, and
            // its layout changes only when the caller passes a new deviceEnrolled value.
            DeviceConnectionCard(deviceEnrolled)
            Spacer(Modifier.height(14.dp))
            ClearRecordsButton(onClearDashboard)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows weekly totals, one bar per entry in dailyDetections scaled against the busiest day, and
 * three counters.
 */
@Composable
private fun DashboardCard(dashboard: DashboardSnapshot) {
    WhiteCard {
        Column(Modifier.padding(18.dp)) {
            Text("최근 7일 탐지", color = NormeNexColors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                "이번 주 ${dashboard.weeklyTotal}건 · 지난주 ${dashboard.previousWeekTotal}건",
                color = NormeNexColors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(14.dp))
            // max is the largest daily count, raised to at least 1, and it is 1 when the list is
            // empty, so the bar division below never divides by zero.
            val max = dashboard.dailyDetections.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
            Row(Modifier.fillMaxWidth().height(110.dp), verticalAlignment = Alignment.Bottom) {
                dashboard.dailyDetections.forEach { day ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${day.count}", color = NormeNexColors.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        // Bar height is 4 + 60 * count / max in Int arithmetic, multiplied before
                        // dividing. For example, with max 5 and a count of 2 that is 4 + 120 / 5 =
                        // 28dp. A day with zero gets a 4dp stub and the busiest day gets 64dp.
                        Box(
                            Modifier
                                .padding(vertical = 4.dp)
                                .width(14.dp)
                                .height((4 + 60 * day.count / max).dp)
                                .background(if (day.count > 0) NormeNexColors.mint else NormeNexColors.line, RoundedCornerShape(4.dp)),
                        )
                        Text(day.label, color = NormeNexColors.muted, fontSize = 10.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatChip("높은 위험", dashboard.highRiskCount, Modifier.weight(1f))
                StatChip("보호 배지", dashboard.overlayShownCount, Modifier.weight(1f))
                StatChip("공식 사이트", dashboard.safeRouteOpens, Modifier.weight(1f))
            }
        }
    }
}

/**
 * A counter tile. The caller passes a weighted modifier, so three chips share a row equally.
 */
@Composable
private fun StatChip(label: String, count: Int, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = NormeNexColors.mintSoft) {
        Column(Modifier.padding(10.dp)) {
            Text(label, color = NormeNexColors.greenInk, fontSize = 10.sp)
            Text("${count}회", color = NormeNexColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Shows at most the first three events in list order. A tapped row opens that event through
 * onOpenEvent.
 */
@Composable
private fun RecentEventsCard(events: List<DetectionEvent>, onSeeAll: () -> Unit, onOpenEvent: (DetectionEvent) -> Unit) {
    WhiteCard {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("최근 탐지", Modifier.weight(1f), color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
                TextButton(onClick = onSeeAll, content = MainActivitySingletons.seeAllLabel)
            }
            // For an empty list this text is all that shows, because take(3) then renders no rows.
            if (events.isEmpty()) {
                Text("아직 탐지 내역이 없어요", Modifier.padding(vertical = 10.dp), color = NormeNexColors.muted, fontSize = 11.sp)
            }
            events.take(3).forEach { event ->
                Column(Modifier.fillMaxWidth().clickable { onOpenEvent(event) }.padding(vertical = 8.dp)) {
                    Text(event.title, color = NormeNexColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // When detectedDomain is null, the line shows sourceLabel in its place,
                    // followed by the time and the score.
                    Text(
                        "${event.detectedDomain ?: event.sourceLabel} · ${event.timeLabel} · 위험도 ${event.score}",
                        color = NormeNexColors.muted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Its state uses remember, not rememberSaveable, so an open consent dialog, the connecting flag or
 * a message is lost when the composition is recreated.
 */
@Composable
private fun CloudProtectionCard(
    realtimeCloudProtection: Boolean,
    onEnableCloudProtection: ((EnrollmentResult) -> Unit) -> Unit,
    onDisableCloudProtection: () -> Unit,
) {
    var askConsent by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    WhiteCard {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("클라우드 위협 확인", color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(
                    if (connecting) "클라우드에 연결하는 중…" else if (realtimeCloudProtection) "켜짐" else "꺼짐",
                    color = NormeNexColors.muted,
                    fontSize = 11.sp,
                )
            }
            // checked always follows realtimeCloudProtection, so switching on does not turn the
            // switch on by itself; it opens the consent dialog, and the switch turns on only when
            // the caller reports the new flag. Switching off calls the disable callback at once,
            // with no dialog. The switch is disabled while a request is in flight, so a second one
            // cannot start.
            Switch(
                checked = realtimeCloudProtection,
                enabled = !connecting,
                onCheckedChange = { on ->
                    message = null
                    if (on) askConsent = true else onDisableCloudProtection()
                },
            )
        }
        message?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = NormeNexColors.warning, fontSize = 11.sp)
        }
        Surface(Modifier.padding(12.dp), shape = RoundedCornerShape(14.dp), color = NormeNexColors.mintSoft) {
            MainActivitySingletons.cloudPrivacyNote()
        }
    }
    // Shown only after the user switches on. Confirming closes the dialog through ConfirmDialog
    // before the enable request starts.
    if (askConsent) {
        ConfirmDialog(
            title = MainActivitySingletons.cloudConsentDialogTitle,
            text = MainActivitySingletons.cloudConsentDialogText,
            confirmLabel = MainActivitySingletons.cloudConsentConfirmLabel,
            dismissLabel = MainActivitySingletons.cloudConsentCancelLabel,
            onDismiss = { askConsent = false },
        ) {
            // connecting is set before the call, so the switch is disabled and the label shows the
            // connecting text until the completion lambda runs.
            connecting = true
            onEnableCloudProtection { result ->
                connecting = false
                // An empty message from cloudConnectionMessage becomes null, which hides the
                // warning text.
                message = cloudConnectionMessage(result).ifEmpty { null }
            }
        }
    }
}

/**
 * The code uses rememberSaveable so typed input survives recreation, while the result message and
 * the dialog flag do not.
 */
@Composable
private fun DeviceConnectionCard(deviceEnrolled: Boolean) {
    val context = LocalContext.current
    var code by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var askDisconnect by remember { mutableStateOf(false) }
    WhiteCard {
        Column(Modifier.padding(16.dp)) {
            if (deviceEnrolled) {
                Text("NormeNex 서버에 연결되어 있어요", color = NormeNexColors.greenInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { askDisconnect = true }, content = MainActivitySingletons.disconnectButtonLabel)
            } else {
                // The code field appears only while the device is not enrolled.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = MainActivitySingletons.registrationCodeLabel,
                    placeholder = MainActivitySingletons.registrationCodePlaceholder,
                )
                Spacer(Modifier.height(10.dp))
                // The code is passed to enroll exactly as typed, with no trimming or length check
                // here. SUCCESS shows a fixed message and any other result uses
                // cloudConnectionMessage, but the view itself changes only when deviceEnrolled
                // changes.
                Button(
                    onClick = {
                        message = null
                        DeviceEnrollmentClient.enroll(context, code) { result ->
                            message = if (result == EnrollmentResult.SUCCESS) "연결되었습니다." else cloudConnectionMessage(result)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = NormeNexColors.ink, contentColor = Color.White),
                ) {
                    Text("코드로 연결", fontWeight = FontWeight.Bold)
                }
            }
            // The result message shows in both the enrolled and the unenrolled layout.
            message?.let { Text(it, color = NormeNexColors.muted, fontSize = 11.sp) }
        }
    }
    if (askDisconnect) {
        ConfirmDialog(
            title = MainActivitySingletons.disconnectDialogTitle,
            text = MainActivitySingletons.disconnectDialogText,
            confirmLabel = MainActivitySingletons.disconnectConfirmLabel,
            dismissLabel = MainActivitySingletons.disconnectCancelLabel,
            onDismiss = { askDisconnect = false },
        ) {
            // This removes the stored enrollment through DeviceEnrollmentStore; the code field
            // returns only once the caller passes deviceEnrolled = false.
            message = null
            DeviceEnrollmentStore.clear(context)
        }
    }
}

/**
 * The dashboard is cleared only after confirmation; the button itself only opens the dialog.
 */
@Composable
private fun ClearRecordsButton(onClearDashboard: () -> Unit) {
    var askClear by remember { mutableStateOf(false) }
    TextButton(onClick = { askClear = true }, modifier = Modifier.fillMaxWidth(), content = MainActivitySingletons.clearRecordsButtonLabel)
    if (askClear) {
        ConfirmDialog(
            title = MainActivitySingletons.clearRecordsDialogTitle,
            text = MainActivitySingletons.clearRecordsDialogText,
            confirmLabel = MainActivitySingletons.clearRecordsConfirmLabel,
            dismissLabel = MainActivitySingletons.clearRecordsCancelLabel,
            onDismiss = { askClear = false },
            onConfirm = onClearDashboard,
        )
    }
}

/**
 * A question with a confirm and a cancel button; either one closes it.
 */
@Composable
private fun ConfirmDialog(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Confirm calls onDismiss first to reset the caller's dialog flag and then runs the action.
    // Cancel, back and tapping outside call only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = text,
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                content = confirmLabel,
            )
        },
    )
}

/**
 * Adds 22dp of space above and 10dp below, so consecutive sections keep the same rhythm.
 */
@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(22.dp))
    Text(title, color = NormeNexColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(10.dp))
}
