package com.zenvilix.honufondailer

import android.app.Application
import android.content.Context
import androidx.work.Configuration

class ZenviLixDailerApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with the default configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * This runs on every process start, before any activity or service, so each step here repeats
     * per process.
     */
    override fun onCreate() {
        super.onCreate()
        // Installed FIRST so it also catches crashes in the setup below.
        CrashReporter.install(this)
        // Live list-state sync.
        ListSync.start(this)
        // Periodic background reconcile.
        ListSyncWorker.schedule(this)
        // Apply the Messages launcher icon to match the stored SMS flag
        // (defaults to off).
        AppMode.applyLauncherIcon(this, AppMode.isSmsEnabled(this))
    }
}
