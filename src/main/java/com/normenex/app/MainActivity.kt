/*
 * Hosts the app's single screen and decides whether it shows onboarding or the home view.
 * Permission status, preferences, enrollment and dashboard data are mirrored into Compose state
 * fields, and refreshState rereads all of them at once so the UI recomposes. That reread runs in
 * onCreate, in onResume, after each callback that changes a preference, and whenever a dashboard
 * or enrollment update broadcast arrives between onStart and onStop. Enabling cloud protection and
 * submitting a report both wait on automatic device enrollment, and queue pending reports only
 * when enrollment succeeds.
 */
package com.normenex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.normenex.app.dashboard.DashboardSnapshot
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.reporting.EnrollmentResult
import com.normenex.app.reporting.ReportSubmissionClient
import com.normenex.app.settings.ProtectedApp
import com.normenex.app.settings.ProtectionPreferences

class MainActivity : ComponentActivity() {
    /**
     * Keeps registration and unregistration paired across onStart and onStop, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Each field below is Compose state, so the assignments in refreshState recompose whatever
     * content reads them; these initial values only hold until the refreshState call in onCreate.
     */
    private var notificationAccess by mutableStateOf(false)
    private var overlayAccess by mutableStateOf(false)
    private var protectionEnabled by mutableStateOf(true)
    private var protectedApps by mutableStateOf<List<ProtectedApp>>(emptyList())
    private var onboardingCompleted by mutableStateOf(false)
    private var deviceEnrolled by mutableStateOf(false)
    private var realtimeCloudProtection by mutableStateOf(false)
    /**
     * Stays null until the first snapshot is read, and while it is null the content renders
     * nothing at all.
     */
    private var dashboard by mutableStateOf<DashboardSnapshot?>(null)

    /**
     * The intent is ignored, so either registered action causes the same full reread of every
     * state field.
     */
    private val dashboardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already sees stored values instead of
        // the defaults above.
        refreshState()

        setContent {
            NormeNexTheme {
                // Copied into a local val because a delegated property cannot be smart-cast to
                // non-null.
                val current = dashboard
                if (current != null) {
                    // The same flag switches the screen: once onComplete stores it and
                    // refreshState rereads it, the home view replaces onboarding.
                    if (onboardingCompleted) {
                        NormeNexHome(
                            notificationAccess = notificationAccess,
                            overlayAccess = overlayAccess,
                            protectionEnabled = protectionEnabled,
                            protectedApps = protectedApps,
                            dashboard = current,
                            deviceEnrolled = deviceEnrolled,
                            realtimeCloudProtection = realtimeCloudProtection,
                            onOpenNotificationAccess = ::openNotificationAccess,
                            onOpenOverlayAccess = ::openOverlayAccess,
                            onProtectionEnabledChanged = { enabled ->
                                ProtectionPreferences.setProtectionEnabled(this, enabled)
                                refreshState()
                            },
                            onAppEnabledChanged = { packageName, enabled ->
                                ProtectionPreferences.setAppEnabled(this, packageName, enabled)
                                refreshState()
                            },
                            onClearDashboard = {
                                DashboardStore.clear(this)
                            },
                            onEnableCloudProtection = ::enableCloudProtection,
                            onDisableCloudProtection = {
                                ProtectionPreferences.setRealtimeCloudProtectionEnabled(this, false)
                                refreshState()
                            },
                            onSubmitReport = { eventId, reportType ->
                                if (DashboardStore.recordReport(this, eventId, reportType)) {
                                    // Enrollment is attempted only when recordReport returns true,
                                    // and pending reports are queued only on SUCCESS; the
                                    // refreshState at the end of this lambda runs immediately,
                                    // while this callback's refreshState runs later when
                                    // enrollment finishes.
                                    DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { result ->
                                        if (result == EnrollmentResult.SUCCESS) {
                                            ReportSubmissionClient.enqueuePending(this)
                                        }
                                        refreshState()
                                    }
                                }
                                refreshState()
                            },
                        )
                    } else {
                        // Takes fewer callbacks than the home view, so there is no protection
                        // toggle, report submission or dashboard clearing here.
                        NormeNexOnboarding(
                            notificationAccess = notificationAccess,
                            overlayAccess = overlayAccess,
                            protectedApps = protectedApps,
                            realtimeCloudProtection = realtimeCloudProtection,
                            onOpenNotificationAccess = ::openNotificationAccess,
                            onOpenOverlayAccess = ::openOverlayAccess,
                            onAppEnabledChanged = { packageName, enabled ->
                                ProtectionPreferences.setAppEnabled(this, packageName, enabled)
                                refreshState()
                            },
                            onEnableCloudProtection = ::enableCloudProtection,
                            onDisableCloudProtection = {
                                ProtectionPreferences.setRealtimeCloudProtectionEnabled(this, false)
                                refreshState()
                            },
                            onComplete = {
                                ProtectionPreferences.setOnboardingCompleted(this)
                                refreshState()
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!receiverRegistered) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(
                this,
                dashboardReceiver,
                IntentFilter(DashboardStore.ACTION_UPDATED).apply {
                    // One filter carries both actions, so dashboard and enrollment updates reach
                    // the same receiver.
                    addAction(DeviceEnrollmentStore.ACTION_UPDATED)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Permission changes made in system settings screens send no broadcast, so coming back
        // from them relies on this reread; pending report submissions are retried on every resume
        // as well.
        refreshState()
        ReportSubmissionClient.enqueuePending(this)
    }

    override fun onStop() {
        if (receiverRegistered) {
            // Unregistered before super.onStop so no broadcast triggers a refresh after the
            // activity stops.
            unregisterReceiver(dashboardReceiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    private fun refreshState() {
        // Notification access counts as granted only if this app's package is in the enabled
        // listener package list.
        notificationAccess = NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        overlayAccess = Settings.canDrawOverlays(this)
        protectionEnabled = ProtectionPreferences.isProtectionEnabled(this)
        protectedApps = ProtectionPreferences.installedMessagingApps(this)
        onboardingCompleted = ProtectionPreferences.isOnboardingCompleted(this)
        deviceEnrolled = DeviceEnrollmentStore.isEnrolled(this)
        realtimeCloudProtection = ProtectionPreferences.isRealtimeCloudProtectionEnabled(this)
        dashboard = DashboardStore.snapshot(this)
    }

    private fun openNotificationAccess() {
        // If the notification listener settings screen cannot be started, runCatching catches the
        // failure and the general security settings screen is opened instead.
        runCatching {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }.onFailure {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    private fun openOverlayAccess() {
        // The package URI opens the overlay permission page for this app directly; if that fails,
        // the fallback opens the same action without a URI.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        )
        runCatching {
            startActivity(intent)
        }.onFailure {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        }
    }

    /**
     * The preference is switched on only after enrollment returns SUCCESS; refreshState runs
     * before onResult, so the caller reacts after the state fields already reflect the outcome.
     */
    private fun enableCloudProtection(onResult: (EnrollmentResult) -> Unit) {
        DeviceEnrollmentClient.ensureAutomaticEnrollment(this) { result ->
            if (result == EnrollmentResult.SUCCESS) {
                ProtectionPreferences.setRealtimeCloudProtectionEnabled(this, true)
                ReportSubmissionClient.enqueuePending(this)
            }
            refreshState()
            onResult(result)
        }
    }
}
