/*
 * Keeps onboarding UI pieces as composable lambdas stored in vals of one object, so each lambda is
 * created once and the same instance can be passed straight into a Card or Surface content slot.
 * The receiver type of each val matches the slot it fills: ColumnScope for card bodies and the
 * intro column, plain () -> Unit for Surface and free text, RowScope for a row-based label.
 * introContent is the only piece that builds on others: it places featureCardContent inside a
 * white Card and surfaceNoteText inside a mint Surface. None of the lambdas take parameters or
 * hold state, so all text and styling are fixed here.
 */
package com.normenex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the onboarding screens.
internal object OnboardingScreenSingletons {
    /**
     * Uses the warning colour rather than greenInk, setting this note apart from the reassuring
     * notes below; the text says messenger support can be rechecked from the dashboard after
     * installing one.
     */
    internal val unsupportedMessengerNote: @Composable () -> Unit = {
        Text(
            text = "현재 지원하는 메시지 앱을 찾지 못했습니다. 앱 설치 후 대시보드에서 다시 확인할 수 있습니다.",
            modifier = Modifier.padding(17.dp),
            color = NormeNexColors.warning,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
    /**
     * The ColumnScope receiver lets this be handed directly to a Card content slot. The inner
     * Column adds its own 17dp horizontal padding, since the Card adds none.
     */
    internal val cloudPrivacyCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 17.dp, vertical = 8.dp)) {
            // Dividers go only between rows, so four rows get three dividers and no trailing line.
            CloudPrivacyRow("메시지와 연락처", "전송하지 않아요")
            OnboardingDivider()
            CloudPrivacyRow("일반 링크 확인", "4바이트 해시 접두어만 사용")
            OnboardingDivider()
            CloudPrivacyRow("단축 링크", "확인 전 별도 동의")
            OnboardingDivider()
            CloudPrivacyRow("클라우드 보호", "설정에서 언제든 끄기")
        }
    }
    /**
     * fillMaxWidth comes before padding, so the 15dp inset falls inside the full width and the
     * text wraps inside it.
     */
    internal val threatListNote: @Composable () -> Unit = {
        Text(
            text = "위협 목록에서 발견되지 않아도 안전함을 보증하지는 않습니다. 로컬 분석과 함께 보조 판단 정보로 사용합니다.",
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            color = NormeNexColors.greenInk,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
    /**
     * Centred and bold, unlike the other notes, because it is shown as a short one-line banner
     * inside a Surface in introContent.
     */
    internal val surfaceNoteText: @Composable () -> Unit = {
        Text(
            text = "메시지 원문과 URL 경로·검색값은 저장하지 않아요.",
            modifier = Modifier.fillMaxWidth().padding(13.dp),
            color = NormeNexColors.greenInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
    /**
     * Passed to a Card in introContent, whose content slot expects this ColumnScope receiver.
     */
    internal val featureCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
            // The first argument is a fixed display index: "01" to "03" follow the order of the
            // calls, so reordering the features means renumbering by hand.
            OnboardingFeature(
                "01",
                "메시지 링크 실시간 분석",
                "URL 구조와 사칭 가능성을 기기에서 확인합니다.",
            )
            OnboardingDivider()
            OnboardingFeature(
                "02",
                "위험 순간 보호 배지",
                "링크를 누른 순간 화면 위에서 바로 알려드립니다.",
            )
            OnboardingDivider()
            OnboardingFeature(
                "03",
                "공식 사이트 연결",
                "의심 링크 대신 검증된 공식 사이트를 제안합니다.",
            )
        }
    }
    /**
     * Same width, padding and typography as threatListNote, but centred.
     */
    internal val privacyNoteText: @Composable () -> Unit = {
        Text(
            text = "분석은 기기 안에서 처리됩니다. 탐지 내역에는 도메인과 판단 근거만 남고 메시지 원문, 발신자, URL 경로·검색값은 저장하지 않습니다.",
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            color = NormeNexColors.greenInk,
            fontSize = 11.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center,
        )
    }
    /**
     * Needs the ColumnScope receiver because ShieldMark is centred with
     * align(Alignment.CenterHorizontally), which exists only inside a column scope. It also reads
     * featureCardContent and surfaceNoteText, which are declared above it in this object.
     */
    internal val introContent: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.height(30.dp))
        ShieldMark(Modifier.size(82.dp).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(24.dp))
        Text(
            text = "메시지 속 링크,\n누르기 전에 한 번 더.",
            modifier = Modifier.fillMaxWidth(),
            color = NormeNexColors.ink,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            letterSpacing = (-0.7).sp,
            lineHeight = 39.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = "SafeDot이 의심스러운 링크를 실시간으로 확인하고\n검증된 공식 사이트를 안내합니다.",
            modifier = Modifier.fillMaxWidth(),
            color = NormeNexColors.muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(30.dp))
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, NormeNexColors.line),
            content = featureCardContent,
        )
        Spacer(Modifier.height(18.dp))
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = NormeNexColors.mintSoft,
            content = surfaceNoteText,
        )
    }

    /**
     * Row padding is applied before the content, so the 28dp circle and the text sit 16dp from the
     * row edge.
     */
    internal val setupCompleteRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Drawing the background with CircleShape on a square 28dp box gives a filled disc,
            // and contentAlignment centres the check mark inside it.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(color = NormeNexColors.mint, shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "✓", color = NormeNexColors.ink, fontWeight = FontWeight.Black)
            }
            // Fixed 11dp gap between the badge and the message, since Arrangement.Start adds no
            // spacing of its own.
            Spacer(Modifier.width(11.dp))
            Text(text = "필요한 설정이 완료됐습니다.", color = NormeNexColors.greenInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The RowScope receiver matches row-based content slots such as a Material3 button's content
     * lambda, so this can be passed as a button label without wrapping.
     */
    internal val previousButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "이전",
            color = NormeNexColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

}
