/*
 * Holds fixed composable lambdas for the detection history screen: an advisory attribution line, a
 * notice for records that cannot be reported, the empty-list state and short button labels. Each
 * lambda is created once as a val of the object, so callers share the same instance rather than
 * building a new lambda on every recomposition. The RowScope receivers on the labels match
 * row-based content slots such as the Material Button content parameter.
 */
package com.normenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DetectionHistoryScreenSingletons {
    /**
     * Bold green attribution at 10sp, with two spaces separating the label from the trailing
     * chevron escape.
     */
    internal val advisoryAttribution: @Composable () -> Unit = {
        Text(
            text = "Advisory provided by Google  \u203a",
            modifier = Modifier.padding(12.dp),
            color = NormeNexColors.greenInk,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Warning-coloured notice saying that older records have no stored domain and cannot be
     * reported, while newly detected records can be; a 16sp line height keeps the wrapped 10sp
     * lines readable.
     */
    internal val legacyRecordReportNotice: @Composable () -> Unit = {
        Text(
            text = "이전 버전에서 생성된 기록에는 도메인이 남아 있지 않아 신고할 수 없습니다. 새로 탐지되는 기록부터 신고 기능을 사용할 수 있습니다.",
            modifier = Modifier.padding(14.dp),
            color = NormeNexColors.warning,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }

    // Empty state shown when there are no detections yet
    internal val emptyHistoryContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 48dp shield mark sits above the text, centred by the column's horizontal
            // alignment.
            ShieldMark(modifier = Modifier.size(48.dp))
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "아직 탐지 내역이 없어요",
                color = NormeNexColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
            // The gap under the title is 5dp, against 14dp under the icon, which keeps the title
            // close to its description.
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = "보호할 메시지 앱에서 URL이 포함된 알림을 받으면 이곳에서 상세 내용을 확인할 수 있습니다.",
                color = NormeNexColors.muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }

    /**
     * No colour is set, so the text takes the content colour supplied by the enclosing slot.
     */
    internal val reportPhishingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "피싱 사이트로 신고",
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * Unlike the report labels, this one sets its own muted colour instead of inheriting one.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹ 이전",
            color = NormeNexColors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }

    /**
     * Bold weight, one step lighter than the ExtraBold phishing label.
     */
    internal val reportFalsePositiveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "정상 사이트예요 · 오탐 신고",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
