/*
 * Holds fixed Korean UI text as composable lambdas kept in vals of one object, so each lambda is
 * built once when the object initializes and the same instance can be passed to a slot on every
 * recomposition. Lambdas typed RowScope.() -> Unit fit row-shaped content slots such as a
 * button's, while plain () -> Unit ones fit slots such as a dialog title or a text-field label.
 * Colors come from NormeNexColors, and labels with no styling take the surrounding theme defaults.
 */
package com.normenex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content for MainActivity's buttons and dialogs.
internal object MainActivitySingletons {
    /**
     * Shows a back arrow with the word for home, in muted bold 13sp text.
     */
    internal val backHomeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "‹ 홈",
            color = NormeNexColors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val seeAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            "전체 보기",
            color = NormeNexColors.greenInk,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val disconnectButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "이 기기 연결 해제",
            color = NormeNexColors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Field label for an eight-character registration code; the placeholder below, ABCD2345, is an
     * example of exactly that length.
     */
    internal val registrationCodeLabel: @Composable () -> Unit = {
        Text(
            "8자리 등록 코드",
        )
    }

    internal val registrationCodePlaceholder: @Composable () -> Unit = {
        Text(
            "예: ABCD2345",
        )
    }

    /**
     * The confirm action uses the warning color, while the cancel label keeps default styling.
     */
    internal val disconnectConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            "연결 해제",
            color = NormeNexColors.warning,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val disconnectCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "취소",
        )
    }

    internal val disconnectDialogTitle: @Composable () -> Unit = {
        Text(
            "NormeNex 서버 연결을 해제할까요?",
        )
    }

    /**
     * Tells the user that only the report token stored on the device is removed, and that
     * reconnecting needs a new registration code from the admin web.
     */
    internal val disconnectDialogText: @Composable () -> Unit = {
        Text(
            "기기에 저장된 신고 토큰만 삭제됩니다. 다시 연결하려면 관리자 웹에서 새 등록 코드를 만들어야 합니다.",
        )
    }

    /**
     * Padding is applied inside this Text, and the 15sp line height over 9sp text spaces out the
     * wrapped note.
     */
    internal val cloudPrivacyNote: @Composable () -> Unit = {
        Text(
            "메시지 내용과 연락처는 전송하지 않아요. 일반 링크는 기기에서 만든 4바이트 해시 접두어만 최신 위협 목록 조회에 사용합니다.",
            modifier = Modifier.padding(13.dp),
            color = NormeNexColors.greenInk,
            fontSize = 9.sp,
            lineHeight = 15.sp,
        )
    }

    internal val cloudConsentDialogTitle: @Composable () -> Unit = {
        Text(
            "클라우드 보호를 시작할까요?",
        )
    }

    /**
     * The \n\n splits the body into two paragraphs: one on on-device analysis plus Safe Browsing
     * checks, and one on what is not sent.
     */
    internal val cloudConsentDialogText: @Composable () -> Unit = {
        Text(
            "SafeDot은 기기 안에서 링크를 먼저 분석합니다. 클라우드 보호를 켜면 Google Safe Browsing의 최신 위험 사이트 정보도 함께 확인합니다.\n\n메시지 원문·연락처는 전송하지 않으며, 일반 링크는 4바이트 해시 접두어만 사용합니다. 목록에 없다는 결과도 안전을 보증하지 않으며 언제든 설정에서 끌 수 있습니다.",
        )
    }

    internal val cloudConsentCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "취소",
        )
    }

    /**
     * The confirm label is bold greenInk, while cancel keeps default styling.
     */
    internal val cloudConsentConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            "동의하고 보호 시작",
            color = NormeNexColors.greenInk,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val clearRecordsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "보호 활동 기록 삭제",
            color = NormeNexColors.greenInk,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val clearRecordsDialogTitle: @Composable () -> Unit = {
        Text(
            "보호 활동 기록을 삭제할까요?",
        )
    }

    /**
     * States that stored counts and recent activity are deleted, while protection settings and
     * permissions stay.
     */
    internal val clearRecordsDialogText: @Composable () -> Unit = {
        Text(
            "기기에 저장된 집계와 최근 활동이 모두 삭제됩니다. 보호 설정과 권한은 유지됩니다.",
        )
    }

    /**
     * Uses the warning color, the same as the disconnect confirm label.
     */
    internal val clearRecordsConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            "삭제",
            color = NormeNexColors.warning,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Has the same text as the other cancel labels but is its own val, so editing one leaves the
     * others unchanged.
     */
    internal val clearRecordsCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "취소",
        )
    }

}
