package com.zenvilix.honufondailer

import android.content.pm.PackageManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun onCreateInstallsCrashHandlerSchedulesReconcileAndHidesMessagesIcon() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ZenviLixDailerApp)

        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("at start"))
        assertTrue(CrashReporter.readPending(app).contains("IllegalStateException: at start"))

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("list_sync").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, messagesIcon(app))
    }
}
