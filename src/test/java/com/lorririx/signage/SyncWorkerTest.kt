package com.lorririx.signage

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorririx.signage.data.local.dao.LogDao
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.service.PlaylistSyncWorker
import com.lorririx.signage.util.logging.InMemoryLogTree
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import timber.log.Timber

class SyncWorkerTest : StandInTest() {

    @Before
    fun pair() = pairedDevice().let { }

    private fun runWorker() = runBlocking {
        // KoinWorkerFactory builds the worker with its dependencies from the app's Koin context;
        // doWork is called directly, with no WorkManager scheduling.
        TestListenableWorkerBuilder.from(app, PlaylistSyncWorker::class.java)
            .setWorkerFactory(KoinWorkerFactory())
            .build()
            .doWork()
    }

    private fun buffered() = runBlocking { koin<LogDao>().getBatchLogs().map { it.message } }

    @Test
    fun bufferedWarningsAreUploadedThenDeletedAndTheRestIsNeverBuffered() {
        addItem("image.png", "image", 0)
        Timber.w("disk almost full")
        Timber.e(IllegalStateException("boom"), "decoder crashed")
        Timber.i("info line")
        Timber.d("debug line")
        // Buffering happens off the calling thread, so the test waits for both lines; the crash
        // line is matched by prefix because its message can carry more than the text logged.
        waitUntil("the buffered warnings") { buffered().count { it == "disk almost full" || it.startsWith("decoder crashed") } == 2 }

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, runBlocking { koin<PlaylistDao>().getAllPlaylistItems().size })
        // Keyed by each message's first line, since the crash entry's message may run past it.
        val uploaded = backOffice("SELECT * FROM app_logs").associateBy { it["message"].toString().lineSequence().first() }
        val crash = uploaded.getValue("decoder crashed")
        // 6 and 5 are Android's ERROR and WARN log priorities, which Timber passes through with
        // each line.
        assertEquals(listOf(6, deviceId, "1.0"), listOf(crash["level"], crash["device_id"], crash["app_version"]))
        assertTrue(crash["stack_trace"].toString().contains("boom"))
        assertEquals(5, uploaded.getValue("disk almost full")["level"])
        assertTrue(uploaded.keys.none { it == "info line" || it == "debug line" })
        // Once uploaded, the lines must be gone from the buffer.
        assertTrue(buffered().none { it == "disk almost full" || it.startsWith("decoder crashed") })
    }

    @Test
    fun withTheServerDownTheLogsStayAndTheWorkIsRetried() {
        Timber.w("disk almost full")
        waitUntil("the buffered warning") { "disk almost full" in buffered() }
        // The worker runs while the front is down, and the warning must still be buffered after
        // the front comes back.
        withFrontDown { assertEquals(ListenableWorker.Result.retry(), runWorker()) }
        assertTrue("disk almost full" in buffered())
    }

    @Test
    fun theInMemoryTreeKeepsTheLast100Lines() {
        repeat(150) { Timber.d("line $it") }
        val lines = koin<InMemoryLogTree>().logs.value
        assertEquals(100, lines.size)
        assertEquals("line 149", lines.last().message)
    }
}
