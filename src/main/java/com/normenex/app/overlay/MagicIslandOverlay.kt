/*
 * Builds a native-view warning banner from a RiskResult and adds it as an application overlay
 * pinned to the top of the screen, holding the one live banner in `current`. Each call to show
 * first removes any banner already showing, then adds the new one, records the display in
 * DashboardStore and schedules its removal on the main-thread handler. dismiss is the single
 * removal path, used by the close button, the safe-route button, the timer and the next show call.
 * If overlay permission is missing, show returns before building anything, so no overlay and no
 * count.
 */
package com.normenex.app.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.graphics.toArgb
import com.normenex.app.NormeNexColors
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.riskLabel
import com.normenex.app.risk.RiskResult

/**
 * The warning badge shown at the top of the screen, over other apps, when a risky link is tapped.
 * It needs overlay access; one badge is shown at a time and it removes itself after a while.
 */
object MagicIslandOverlay {
    /**
     * Auto-removal delay of 8 seconds, counted from when the banner is added.
     */
    private const val VISIBLE_MS = 8_000L

    /**
     * Bound to the main looper so the delayed removal runs on the UI thread that added the view.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var current: View? = null

    fun show(context: Context, result: RiskResult) {
        if (!Settings.canDrawOverlays(context)) return
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Any earlier banner is removed first, so at most one view is attached at a time; its
        // pending timer stays queued but no longer matches `current`.
        dismiss(windowManager)

        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding and cornerRadius take raw pixels, not dp, so the banner's spacing changes
            // with screen density.
            setPadding(40, 32, 40, 24)
            background = GradientDrawable().apply {
                cornerRadius = 48f
                setColor(NormeNexColors.ink.toArgb())
            }
            // Top line joins the risk label and score, e.g. a score of 87 renders as "<label> ·
            // 위험도 87".
            addView(text(context, "${riskLabel(result.level)} · 위험도 ${result.score}", NormeNexColors.mint.toArgb(), 12f))
            addView(text(context, result.headline, NormeNexColors.background.toArgb(), 16f))
            addView(text(context, result.detail, NormeNexColors.lineStrong.toArgb(), 12f))
            val buttons = LinearLayout(context).apply { gravity = Gravity.END }
            buttons.addView(Button(context).apply {
                text = "닫기"
                setOnClickListener { dismiss(windowManager) }
            })
            buttons.addView(Button(context).apply {
                text = result.safeRoute.label
                setOnClickListener {
                    // The open is counted before the banner is dismissed and before the browser is
                    // launched, so it is recorded even when no browser can handle the URL.
                    DashboardStore.recordSafeRouteOpen(context)
                    dismiss(windowManager)
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK; if no activity can open the URL, the exception is
                    // caught here and a toast is shown instead.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(result.safeRoute.url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.onFailure {
                        Toast.makeText(context, "공식 사이트를 열 브라우저가 없습니다.", Toast.LENGTH_LONG).show()
                    }
                }
            })
            addView(buttons)
        }
        // Full width and content height; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath, and TRANSLUCENT keeps the rounded corners see-through.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        windowManager.addView(view, params)
        current = view
        DashboardStore.recordOverlayShown(context)
        // The identity check stops an older timer from removing a newer banner that replaced this
        // one within the 8 seconds.
        handler.postDelayed({ if (current === view) dismiss(windowManager) }, VISIBLE_MS)
    }

    private fun dismiss(windowManager: WindowManager) {
        // removeView is wrapped because the view may already be detached; `current` is cleared
        // either way.
        current?.let { runCatching { windowManager.removeView(it) } }
        current = null
    }

    private fun text(context: Context, value: String, color: Int, size: Float) = TextView(context).apply {
        text = value
        setTextColor(color)
        textSize = size
    }
}
