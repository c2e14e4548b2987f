/*
 * Holds fixed Compose UI fragments for the share-scan screen as lambdas in one object, so callers
 * can pass them into composable slots instead of writing them inline. Lambdas with a RowScope
 * receiver suit Row-scoped slots such as Material3 button content. Lambdas with no receiver fit
 * any composable slot. The object holds no state, and its strings and styles come straight from
 * the declarations below.
 */
package com.normenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is initialized once with the object, so every caller gets the same lambda reference.
 */
internal object ShareScanActivitySingletons {
    /**
     * No font size is given, so the text uses the default size from the surrounding text style.
     */
    val endScanLabel: @Composable RowScope.() -> Unit = {
        Text("검사 종료", color = NormeNexColors.ink, fontWeight = FontWeight.Bold)
    }
    /**
     * Muted color at 12sp keeps this action visually below the end-scan label.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "닫기",
            color = NormeNexColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * No progress value is passed, so the indicator spins indeterminately rather than showing a
     * fraction.
     */
    val googleProgressRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = NormeNexColors.greenInk,
                strokeWidth = 2.dp,
            )
            // Inside a Row only the spacer's 10dp width matters, since the 18dp indicator already
            // sets the row height.
            Spacer(Modifier.size(10.dp))
            Text(
                text = "Google의 알려진 위협 목록 확인 중…",
                color = NormeNexColors.ink,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * At 10sp in the muted color, this reads as lower emphasis than the destination-check label.
     */
    val skipConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "확인하지 않기",
            color = NormeNexColors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * No color is set, so the text takes the content color of whatever container invokes it.
     */
    val destinationCheckLabel: @Composable RowScope.() -> Unit = {
        Text("목적지 확인", fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
    }
    /**
     * The eight-second limit appears only in the displayed text, and nothing in this lambda
     * enforces a timeout.
     */
    val finalAddressProgressRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // At 20dp, this indicator is slightly larger than the 18dp one in the Google row.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = NormeNexColors.greenInk,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = "최종 주소 확인 중… 최대 8초",
                color = NormeNexColors.ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * The ColumnScope receiver is not used; the body nests its own Column, which centers its
     * children horizontally.
     */
    val notFoundColumn: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(21.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShieldMark(Modifier.size(48.dp))
            Spacer(Modifier.height(14.dp))
            Text(
                text = "검사할 링크를 찾지 못했어요",
                color = NormeNexColors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(7.dp))
            // An explicit 17sp line height keeps spacing even when this longer message wraps.
            Text(
                text = "http 또는 https 주소가 포함된 텍스트를 SafeDot으로 공유해 주세요.",
                color = NormeNexColors.muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
    /**
     * This only displays the policy text and performs none of the hashing or lookups it describes.
     */
    val sharePolicyText: @Composable () -> Unit = {
        Text(
            text = "공유 원문은 기기 안에서 분석한 뒤 폐기합니다. 일반 URL은 기기에서 만든 4바이트 해시 접두어만 위협 목록 조회에 사용하고, 익명 보호 키는 자동으로 발급됩니다. 단축 링크는 목적지 확인에 동의한 경우에만 NormeNex 클라우드가 일시 처리하며 저장하지 않습니다.",
            modifier = Modifier.padding(14.dp),
            color = NormeNexColors.greenInk,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}
