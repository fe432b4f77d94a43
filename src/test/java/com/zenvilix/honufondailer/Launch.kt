package com.zenvilix.honufondailer

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start in its host, Robolectric; not part of the ordinary test run:
 * mvn -q test -Dtest=Launch -Dportal=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).edit()
            .putString("api_base", System.getProperty("portal")).putString("token", "launch-user").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { rows(activity).isNotEmpty() }
        rows(activity).forEach(::println)
    }
}
