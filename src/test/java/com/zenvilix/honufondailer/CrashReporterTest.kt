package com.zenvilix.honufondailer

import android.content.Context
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.filesDir, "zenvilix_dialer_crash.txt")
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun uncaughtExceptionWritesReportAndIsPassedOn() {
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        CrashReporter.install(app)
        assertFalse(CrashReporter.hasPending(app))

        CrashReporter.log("CALL", "dialling")
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("dialer-worker"), crash)
        assertSame(crash, passedOn)
        assertTrue(CrashReporter.hasPending(app))
        val report = CrashReporter.readPending(app)
        listOf("===== CRASH ", "thread : dialer-worker", "IllegalStateException: boom", "----- BREADCRUMBS -----", "[CALL] dialling")
            .forEach { assertTrue(it, report.contains(it)) }

        file.writeText("x".repeat(200_001))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("again"), crash)
        assertTrue(CrashReporter.readPending(app).startsWith("\n===== CRASH "))
    }

    @Test
    fun breadcrumbRingKeepsLast200AndTimedLogsSlowBlocks() {
        repeat(205) { CrashReporter.log("RING", "line $it") }
        val lines = CrashReporter.breadcrumbText().trim().lines().drop(1)
        assertEquals(200, lines.size)
        assertTrue(lines.first().endsWith("[RING] line 5"))

        assertEquals(7, CrashReporter.timed("FAST", warnAboveMs = 60_000) { 7 })
        CrashReporter.timed("EDGE", warnAboveMs = 0) { }
        try {
            CrashReporter.timed("THROWS", warnAboveMs = 0) { error("failed") }
        } catch (_: IllegalStateException) { }
        val text = CrashReporter.breadcrumbText()
        assertFalse(text.contains("[FAST]"))
        assertTrue(text.contains("[EDGE] SLOW 0ms"))
        assertTrue(text.contains("[THROWS] SLOW"))
    }

    @Test
    fun uploadPostsReportAndClearsItOnlyAfterSuccess() {
        file.writeText("report one")
        CrashReporter.uploadPending(app)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        logIn(app, server)
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        CrashReporter.uploadPending(app)
        val failed = server.next("log_upload")
        assertEquals("POST", failed.method)
        assertEquals("Bearer t0k", failed.getHeader("Authorization"))
        assertTrue(failed.body.readUtf8().startsWith("[DIALER]\nreport one"))
        Thread.sleep(300)
        assertTrue(CrashReporter.hasPending(app))

        CrashReporter.uploadPending(app)
        assertTrue(server.next("log_upload").body.readUtf8().startsWith("[DIALER]\nreport one"))
        idleUntil { !CrashReporter.hasPending(app) }
    }
}
