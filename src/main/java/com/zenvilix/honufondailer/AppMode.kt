package com.zenvilix.honufondailer

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import android.util.Log

/**
 * App-mode switch between the Lite dialer experience and the Full
 * (messaging-enabled) experience, plus the separate SMS-enabled flag that
 * drives the Messages launcher icon.
 *
 * Both flags live in shared prefs and default to off.
 */
object AppMode {
    private const val PREFS = "zenvilix"
    private const val KEY_FULL = "full_mode_enabled"
    private const val KEY_SMS = "sms_enabled"

    /** Package of the default SMS app before this app took the role. Null if
     *  it was never recorded. */
    private const val KEY_PREV_SMS_APP = "previous_sms_app"

    /**
     * Returns false until setFull has stored a value, so a fresh install starts in Lite mode.
     */
    fun isFull(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FULL, false)

    /**
     * Lite has no key of its own; it is always the opposite of the Full flag.
     */
    fun isLite(context: Context): Boolean = !isFull(context)

    /** Whether SMS is enabled for this user. */
    fun isSmsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SMS, false)

    fun setFull(context: Context, full: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FULL, full)
            .apply()
    }

    /** Stores the SMS flag and shows or hides the Messages launcher icon to match. */
    fun setSmsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SMS, enabled)
            .apply()
        // The Messages icon follows the SMS flag, not Full mode. The flag stays saved even if the
        // icon toggle fails.
        applyLauncherIcon(context, enabled)
    }

    /**
     * Records which SMS app is currently the default, unless it is this app.
     * If the lookup fails nothing is recorded.
     */
    fun rememberPreviousSmsApp(context: Context) {
        // A failing lookup is treated the same as having no default SMS app.
        val pkg = try {
            Telephony.Sms.getDefaultSmsPackage(context)
        } catch (_: Throwable) { null }
        // Skipping our own package keeps an earlier record from being overwritten once this app
        // holds the SMS role.
        if (pkg == null || pkg == context.packageName) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREV_SMS_APP, pkg).apply()
    }

    /** Human-readable label for the previous SMS app (e.g. "Google Messages"),
     *  or null if we have no record. Falls back to the package name if the
     *  label can't be resolved. */
    fun previousSmsAppLabel(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pkg = prefs.getString(KEY_PREV_SMS_APP, null) ?: return null
        // getApplicationInfo throws if the recorded package is no longer installed.
        return try {
            val info = context.packageManager.getApplicationInfo(pkg, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (_: Throwable) { pkg }  // fall back to pkg if the app is gone
    }

    /**
     * Enables or disables the "Messages" launcher component
     * (com.zenvilix.honufondailer.MessagesLauncher) without killing the app.
     */
    fun applyLauncherIcon(context: Context, enabled: Boolean) {
        try {
            val component = ComponentName(context, "com.zenvilix.honufondailer.MessagesLauncher")
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context.packageManager.setComponentEnabledSetting(
                component,
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else         PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            CrashReporter.log("MODE", "messages launcher icon ${if (enabled) "enabled" else "disabled"}")
        } catch (e: Exception) {
            Log.d("ZenviLix", "Launcher icon toggle failed: ${e.message}")
        }
    }

    fun holdsSmsRole(context: Context): Boolean {
        return try {
            // Any failure here, including the cast or lookup, reports the role as not held.
            val rm = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            rm.isRoleHeld(RoleManager.ROLE_SMS)
        } catch (_: Exception) { false }
    }
}
