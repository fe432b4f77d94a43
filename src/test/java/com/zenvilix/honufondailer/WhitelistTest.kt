package com.zenvilix.honufondailer

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WhitelistTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private var served = MockResponse().setBody(MUM)

    @Before
    fun setUp() {
        MainActivity.invalidateWhitelistCache()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = served
        }
        logIn(app, server)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun mainActivityFetchesTheListWhenNothingIsStored() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { rows(activity).isNotEmpty() }
        assertEquals(listOf("Mum  +15550100"), rows(activity))
    }

    @Test
    fun mainActivityShowsSnapshotWithoutSyncAndReloadsItOnceInvalidated() {
        served = MockResponse().setResponseCode(500)
        SnapshotStore.save(app, "whitelist", """[{"name": "Dad", "number": "+15550101"}]""")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("Dad  +15550101"), rows(controller.get()))

        SnapshotStore.save(app, "whitelist", """[{"name": "Ann", "number": "+15550102"}]""")
        controller.pause().resume()
        assertEquals(listOf("Dad  +15550101"), rows(controller.get()))
        MainActivity.invalidateWhitelistCache()
        controller.pause().resume()
        assertEquals(listOf("Ann  +15550102"), rows(controller.get()))
    }

    @Test
    fun syncStoresTheServedListAndKeepsItOnFailure() {
        assertTrue(ListSync.sync(app))
        assertEquals(MUM, SnapshotStore.load(app, "whitelist"))

        served = MockResponse().setResponseCode(500)
        assertFalse(ListSync.sync(app))
        served = MockResponse().setBody("not json")
        assertFalse(ListSync.sync(app))
        assertEquals(MUM, SnapshotStore.load(app, "whitelist"))
    }

    @Test
    fun workerSyncsAndScheduleKeepsOneUniqueRequest() {
        val worker = TestListenableWorkerBuilder.from(app, ListSyncWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertEquals(MUM, SnapshotStore.load(app, "whitelist"))

        ListSyncWorker.schedule(app)
        ListSyncWorker.schedule(app)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("list_sync").get().size)
    }
}
