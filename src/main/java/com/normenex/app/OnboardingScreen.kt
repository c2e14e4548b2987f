/*
 * Runs the four-page first-launch flow and provides card, row and divider pieces that the home
 * screen reuses. NormeNexOnboarding keeps the page index in saveable state and shows one page in a
 * scrolling area above a fixed bottom bar. It calls onComplete only from the last page. The pages
 * only read the permission, app and cloud flags passed in and report changes through callbacks.
 * The cloud page keeps its own connecting and message state while an enable request is in flight.
 */
package com.normenex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normenex.app.reporting.EnrollmentResult
import com.normenex.app.settings.ProtectedApp

/**
 * Index of the cloud page. The pages run from 0 to 3, and pressing the main button on this index
 * completes the flow instead of moving on.
 */
private const val LAST_STEP = 3

/**
 * First-launch flow: intro, access, protected apps, then optional cloud protection.
 */
@Composable
fun NormeNexOnboarding(
    notificationAccess: Boolean,
    overlayAccess: Boolean,
    protectedApps: List<ProtectedApp>,
    realtimeCloudProtection: Boolean,
    onOpenNotificationAccess: () -> Unit,
    onOpenOverlayAccess: () -> Unit,
    onAppEnabledChanged: (String, Boolean) -> Unit,
    onEnableCloudProtection: ((EnrollmentResult) -> Unit) -> Unit,
    onDisableCloudProtection: () -> Unit,
    onComplete: () -> Unit,
) {
    // Saveable, so the current page survives rotation and process recreation.
    var step by rememberSaveable { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NormeNexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // weight(1f) gives the scrolling page all the space above the button row, which keeps the
        // buttons pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            // step changes only through the buttons below and stays within 0..LAST_STEP, so else
            // here is always the cloud page.
            when (step) {
                // Passes this Column's scope as the receiver of introContent.
                0 -> OnboardingScreenSingletons.introContent(this)
                1 -> AccessStep(notificationAccess, overlayAccess, onOpenNotificationAccess, onOpenOverlayAccess)
                2 -> AppsStep(protectedApps, onAppEnabledChanged)
                else -> CloudStep(realtimeCloudProtection, onEnableCloudProtection, onDisableCloudProtection)
            }
            Spacer(Modifier.height(24.dp))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is hidden on page 0, so step never goes below zero.
            if (step > 0) {
                TextButton(onClick = { step -= 1 }, content = OnboardingScreenSingletons.previousButtonLabel)
                Spacer(Modifier.width(10.dp))
            }
            // On page 2 a press moves to page 3, and a press on page 3 calls onComplete, which
            // leaves step unchanged.
            Button(
                onClick = { if (step < LAST_STEP) step += 1 else onComplete() },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NormeNexColors.ink, contentColor = Color.White),
            ) {
                // Page 0 gets the start label and LAST_STEP gets the finish label; pages 1 and 2
                // get the next label.
                Text(
                    text = when (step) {
                        0 -> "시작하기"
                        LAST_STEP -> "완료"
                        else -> "다음"
                    },
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

@Composable
private fun AccessStep(
    notificationAccess: Boolean,
    overlayAccess: Boolean,
    onOpenNotificationAccess: () -> Unit,
    onOpenOverlayAccess: () -> Unit,
) {
    StepTitle("보호에 필요한 권한", "두 권한은 각각의 시스템 설정 화면에서 허용할 수 있어요.")
    WhiteCard {
        AccessRows(notificationAccess, overlayAccess, onOpenNotificationAccess, onOpenOverlayAccess)
    }
    // The confirmation row appears only when both permissions are granted.
    if (notificationAccess && overlayAccess) {
        Spacer(Modifier.height(14.dp))
        Surface(shape = RoundedCornerShape(16.dp), color = NormeNexColors.mintSoft) {
            OnboardingScreenSingletons.setupCompleteRow()
        }
    }
}

/**
 * Lists the app switches and a privacy note. A divider goes only between rows (index > 0), unlike
 * the home list, which puts one before every row.
 */
@Composable
private fun AppsStep(protectedApps: List<ProtectedApp>, onAppEnabledChanged: (String, Boolean) -> Unit) {
    StepTitle("보호할 메시지 앱", "선택한 앱의 알림에 있는 링크만 분석합니다.")
    WhiteCard {
        if (protectedApps.isEmpty()) {
            OnboardingScreenSingletons.unsupportedMessengerNote()
        } else {
            protectedApps.forEachIndexed { index, app ->
                if (index > 0) OnboardingDivider()
                AppSwitchRow(app, onAppEnabledChanged)
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    Surface(shape = RoundedCornerShape(16.dp), color = NormeNexColors.mintSoft) {
        OnboardingScreenSingletons.privacyNoteText()
    }
}

/**
 * Unlike the home card, this page has no consent dialog; the button enables cloud protection
 * directly. Its state uses remember, so a message is lost if the page is recreated.
 */
@Composable
private fun CloudStep(
    realtimeCloudProtection: Boolean,
    onEnableCloudProtection: ((EnrollmentResult) -> Unit) -> Unit,
    onDisableCloudProtection: () -> Unit,
) {
    var connecting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    StepTitle("클라우드 보호 (선택)", "켜면 최신 위협 목록으로 링크를 한 번 더 확인합니다.")
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
        content = OnboardingScreenSingletons.cloudPrivacyCardContent,
    )
    Spacer(Modifier.height(14.dp))
    Surface(shape = RoundedCornerShape(16.dp), color = NormeNexColors.mintSoft) {
        OnboardingScreenSingletons.threatListNote()
    }
    Spacer(Modifier.height(14.dp))
    // Which button shows depends only on the flag passed in. After a successful enable, the off
    // button appears only once the caller updates realtimeCloudProtection.
    if (realtimeCloudProtection) {
        OutlinedButton(
            onClick = onDisableCloudProtection,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, NormeNexColors.lineStrong),
        ) {
            Text("클라우드 보호 켜짐 · 끄기", color = NormeNexColors.greenInk, fontWeight = FontWeight.Bold)
        }
    } else {
        // connecting disables the button and changes its label until the completion lambda runs,
        // so requests cannot overlap.
        OutlinedButton(
            onClick = {
                connecting = true
                message = null
                onEnableCloudProtection { result ->
                    connecting = false
                    // An empty message from cloudConnectionMessage becomes null, which hides the
                    // warning below.
                    message = cloudConnectionMessage(result).ifEmpty { null }
                }
            },
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, NormeNexColors.lineStrong),
        ) {
            Text(
                if (connecting) "클라우드에 연결하는 중…" else "동의하고 클라우드 보호 켜기",
                color = NormeNexColors.ink,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    message?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = NormeNexColors.warning, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/**
 * Uses fixed spacing of 30dp above, 8dp between and 20dp below, so every page header lines up the
 * same way.
 */
@Composable
private fun StepTitle(title: String, body: String) {
    Spacer(Modifier.height(30.dp))
    Text(title, color = NormeNexColors.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(8.dp))
    Text(body, color = NormeNexColors.muted, fontSize = 13.sp, lineHeight = 20.sp)
    Spacer(Modifier.height(20.dp))
}

/**
 * A full-width white card with a thin border, also used by the home screen for its sections.
 */
@Composable
internal fun WhiteCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, NormeNexColors.line),
    ) {
        content()
    }
}

/**
 * Notification and overlay access, each with its state and a button to its system settings screen.
 */
@Composable
internal fun AccessRows(
    notificationAccess: Boolean,
    overlayAccess: Boolean,
    onOpenNotificationAccess: () -> Unit,
    onOpenOverlayAccess: () -> Unit,
) {
    // The two rows always appear in this order, split by one divider; no divider is added at the
    // ends.
    AccessRow("알림 접근", "메시지 앱 알림 속 링크를 확인합니다.", notificationAccess, onOpenNotificationAccess)
    OnboardingDivider()
    AccessRow("다른 앱 위에 표시", "위험한 링크를 누른 순간 경고를 띄웁니다.", overlayAccess, onOpenOverlayAccess)
}

/**
 * The button label is built from the row title, and it shows whether or not access is already
 * granted.
 */
@Composable
private fun AccessRow(title: String, body: String, granted: Boolean, onOpen: () -> Unit) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(body, color = NormeNexColors.muted, fontSize = 11.sp, lineHeight = 16.sp)
            Text(
                if (granted) "허용됨" else "허용 필요",
                color = if (granted) NormeNexColors.greenInk else NormeNexColors.warning,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        TextButton(onClick = onOpen) {
            Text("$title 설정 열기", color = NormeNexColors.greenInk, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The switch shows app.enabled as passed in and reports changes by packageName, not by label, so
 * the caller has to supply the updated list.
 */
@Composable
internal fun AppSwitchRow(app: ProtectedApp, onAppEnabledChanged: (String, Boolean) -> Unit) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(app.label, Modifier.weight(1f), color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Switch(checked = app.enabled, onCheckedChange = { onAppEnabledChanged(app.packageName, it) })
    }
}

/**
 * The number is drawn as text inside a 30dp mint circle, and the title and body sit to its right
 * with 3dp between them.
 */
@Composable
fun OnboardingFeature(number: String, title: String, body: String) {
    Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(30.dp)
                .background(NormeNexColors.mintSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, color = NormeNexColors.greenInk, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = NormeNexColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(body, color = NormeNexColors.muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * A 1dp full-width line in the line color, shared by the onboarding pages and the home screen.
 */
@Composable
fun OnboardingDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(NormeNexColors.line),
    )
}

/**
 * The label is weighted and takes the free width, which pushes the bold value to the end of the
 * row.
 */
@Composable
fun CloudPrivacyRow(label: String, value: String) {
    Row(Modifier.padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = NormeNexColors.muted, fontSize = 12.sp)
        Text(value, color = NormeNexColors.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
