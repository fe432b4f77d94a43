package com.zenvilix.honufondailer

import android.app.role.RoleManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class AppModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallIsLiteUntilSetFull() {
        assertTrue(AppMode.isLite(app))
        AppMode.setFull(app, true)
        assertTrue(AppMode.isFull(app))
        assertFalse(AppMode.isLite(app))
    }

    @Test
    fun smsFlagSwitchesMessagesLauncher() {
        AppMode.setSmsEnabled(app, true)
        assertTrue(AppMode.isSmsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, messagesIcon(app))
        AppMode.setSmsEnabled(app, false)
        assertFalse(AppMode.isSmsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, messagesIcon(app))
    }

    @Test
    fun previousSmsAppIsRecordedAndLabelled() {
        assertNull(AppMode.previousSmsAppLabel(app))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        AppMode.rememberPreviousSmsApp(app)
        assertEquals("com.example.sms", AppMode.previousSmsAppLabel(app))

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        AppMode.rememberPreviousSmsApp(app)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null)
        AppMode.rememberPreviousSmsApp(app)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.sms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.sms"; nonLocalizedLabel = "Example SMS" }
        })
        assertEquals("Example SMS", AppMode.previousSmsAppLabel(app))
    }

    @Test
    fun holdsSmsRoleFollowsRoleManager() {
        assertFalse(AppMode.holdsSmsRole(app))
        val roles = shadowOf(app.getSystemService(RoleManager::class.java)) as ShadowRoleManager
        roles.addHeldRole(RoleManager.ROLE_SMS)
        assertTrue(AppMode.holdsSmsRole(app))
    }
}
