/*
 * Keeps the app's protection settings in one private SharedPreferences file and answers whether a
 * given messaging package is protected. Candidate apps are the known messaging packages plus the
 * default SMS app, kept only if installed. The first call that needs the selection seeds it with
 * every installed candidate. Later toggles add to or remove from that stored set. The master
 * switch defaults to on and overrides the set entirely. Realtime cloud protection needs both its
 * enabled flag and a recorded consent flag.
 */
package com.normenex.app.settings

import android.content.Context
import android.content.SharedPreferences
import android.provider.Telephony

object ProtectionPreferences {
    private const val PREFS_NAME = "normenex_protection"
    private const val KEY_SELECTED_APPS = "selected_apps"
    private const val KEY_INITIALIZED = "apps_initialized"
    private const val KEY_ENABLED = "protection_enabled"
    private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    private const val KEY_REALTIME_CLOUD_ENABLED = "realtime_cloud_enabled"
    private const val KEY_REALTIME_CLOUD_CONSENTED = "realtime_cloud_consented"

    /**
     * Insertion-ordered candidates; each label here is used only when the installed app reports a
     * blank label.
     */
    private val knownMessagingApps = linkedMapOf(
        "com.google.android.apps.messaging" to "Google 메시지",
        "com.samsung.android.messaging" to "삼성 메시지",
        "com.kakao.talk" to "카카오톡",
        "jp.naver.line.android" to "LINE",
        "org.thoughtcrime.securesms" to "Signal",
        "com.whatsapp" to "WhatsApp",
        "org.telegram.messenger" to "Telegram"
    )

    fun isProtectionEnabled(context: Context): Boolean {
        // Defaults to true, so protection is active before the user ever touches the switch.
        return prefs(context).getBoolean(KEY_ENABLED, true)
    }

    fun setProtectionEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isOnboardingCompleted(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_ONBOARDING_COMPLETED, false)
    }

    fun setOnboardingCompleted(context: Context) {
        prefs(context).edit().putBoolean(KEY_ONBOARDING_COMPLETED, true).apply()
    }

    /**
     * consent 없이는 enabled 값과 무관하게 항상 꺼진 것으로 간주한다 (기본 OFF + 사전 동의).
     */
    fun isRealtimeCloudProtectionEnabled(context: Context): Boolean {
        // Both flags must be true; turning the feature off clears only the enabled flag, so
        // consent stays recorded.
        return prefs(context).getBoolean(KEY_REALTIME_CLOUD_ENABLED, false) &&
                prefs(context).getBoolean(KEY_REALTIME_CLOUD_CONSENTED, false)
    }

    fun setRealtimeCloudProtectionEnabled(context: Context, enabled: Boolean) {
        // 켤 때만 사전 동의(consent)를 기록한다. 끌 때는 일반 OFF 전환이다.
        val edit = prefs(context).edit().putBoolean(KEY_REALTIME_CLOUD_ENABLED, enabled)
        if (enabled) {
            edit.putBoolean(KEY_REALTIME_CLOUD_CONSENTED, true)
        }
        edit.apply()
    }

    fun isPackageProtected(context: Context, packageName: String): Boolean {
        // With the master switch off, no package counts as protected, and the early return also
        // skips first-time seeding.
        if (!isProtectionEnabled(context)) return false
        ensureInitialized(context)
        return prefs(context).getStringSet(KEY_SELECTED_APPS, emptySet())
            .orEmpty()
            .contains(packageName)
    }

    fun installedMessagingApps(context: Context): List<ProtectedApp> {
        ensureInitialized(context)
        val selected = prefs(context).getStringSet(KEY_SELECTED_APPS, emptySet()).orEmpty()
        return discoverInstalledApps(context).map { app ->
            ProtectedApp(app.first, app.second, selected.contains(app.first))
        }
    }

    fun setAppEnabled(context: Context, packageName: String, enabled: Boolean) {
        ensureInitialized(context)
        // A copy is edited because the set returned by getStringSet must not be modified in place.
        // Adding a present package or removing an absent one leaves the set unchanged.
        val selected = prefs(context).getStringSet(KEY_SELECTED_APPS, emptySet()).orEmpty().toMutableSet()
        if (enabled) selected.add(packageName) else selected.remove(packageName)
        prefs(context).edit().putStringSet(KEY_SELECTED_APPS, selected).apply()
    }

    private fun ensureInitialized(context: Context) {
        // Seeding runs once: apps installed after the flag is written are not auto-selected.
        if (prefs(context).getBoolean(KEY_INITIALIZED, false)) return
        val installed = discoverInstalledApps(context).map { it.first }.toSet()
        prefs(context).edit()
            .putStringSet(KEY_SELECTED_APPS, installed)
            .putBoolean(KEY_INITIALIZED, true)
            .apply()
    }

    private fun discoverInstalledApps(context: Context): List<Pair<String, String>> {
        val candidates = linkedMapOf<String, String>()
        candidates.putAll(knownMessagingApps)
        // putIfAbsent keeps an existing entry, so a default SMS app already in the known list
        // keeps its known fallback label.
        Telephony.Sms.getDefaultSmsPackage(context)?.let { defaultSms ->
            candidates.putIfAbsent(defaultSms, "기본 문자 앱")
        }
        return candidates.mapNotNull { (packageName, fallbackLabel) ->
            val applicationInfo = runCatching {
                context.packageManager.getApplicationInfo(packageName, 0)
            }.getOrNull() ?: return@mapNotNull null
            val label = context.packageManager.getApplicationLabel(applicationInfo).toString().ifBlank { fallbackLabel }
            packageName to label
        }.sortedBy { it.second.lowercase() }
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
