package com.lorririx.signage

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.lorririx.signage.util.DeviceIdGenerator
import com.lorririx.signage.util.NetworkTrafficMonitor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import timber.log.Timber
import java.io.File
import java.net.Socket
import java.sql.DriverManager
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor

/**
 * Base of the tests: the app as Robolectric starts it, against the stand-in of the back end
 * (stubs/supabase/start.sh), with SQL for what the back office does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Recomputed from the app context on each read, so pairedDevice registers the same id the
     * generator gives the app under test.
     */
    protected val deviceId: String get() = DeviceIdGenerator.generateDeviceId(app)
    /**
     * JUnit builds a new instance for each test method, so each test gets its own playlist id.
     */
    protected val playlistId: UUID = UUID.randomUUID()
    /**
     * Set only by launch, so stopApp tears down an activity only when a test started one.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun clearStandIn() {
        // Compose's main dispatcher outlives each test, but not the messages it posted on the
        // looper: let it post again, or it waits for them forever.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        backOffice("TRUNCATE devices, playlist_items, app_logs")
        NetworkTrafficMonitor.getInstance().reset()
        // 8 GiB is 2,097,152 blocks of 4096 bytes, enough for storage checks to pass unless a test
        // lowers it.
        setFreeSpace(8L shl 30)
    }

    @After
    fun stopApp() {
        // The chain is skipped when the test never called launch.
        activity?.pause()?.stop()?.destroy()
        // Each test's Application starts Koin again, and startKoin fails while a global context is
        // still running.
        stopKoin()
        // Removes the trees planted by this test's Application, so the next one's trees are not
        // joined by stale ones.
        Timber.uprootAll()
        // The next test's Application initialises WorkManager again.
        WorkManagerImpl.setDelegate(null)
        // Clears the static default instance through reflection, together with the delegate above.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Resolves T from the global Koin context, so it only works while the app's Koin is started.
     */
    protected inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    protected fun setFreeSpace(bytes: Long) {
        // Free space is given to ShadowStatFs as 4096-byte blocks: 100 MiB becomes 25,600 blocks.
        val blocks = (bytes / 4096).toInt()
        ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)
    }

    /**
     * Opens one JDBC connection per call and closes it along with the statement; parameters bind
     * in order to 1-based positions.
     */
    protected fun backOffice(sql: String, vararg params: Any?): List<Map<String, Any?>> =
        DriverManager.getConnection("jdbc:postgresql://localhost:5432/signage", "signage", "signage").use { connection ->
            connection.prepareStatement(sql).use { statement ->
                params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                // execute is false for statements without a result set, such as TRUNCATE or an
                // UPDATE, and those yield an empty list.
                if (!statement.execute()) return emptyList()
                val rows = statement.resultSet
                val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnLabel(it) }
                // Each row becomes a map from column label to value, read until next() reports no
                // more rows.
                generateSequence { if (rows.next()) columns.associateWith { rows.getObject(it) } else null }.toList()
            }
        }

    /**
     * Registers this test's device as already paired and bound to playlistId.
     */
    protected fun pairedDevice() = backOffice(
        "INSERT INTO devices (device_id, registration_code, is_paired, playlist_id) VALUES (?, 'REG001', true, ?)",
        deviceId, playlistId
    )

    /**
     * Inserts one item served from media(file), with a null duration by default, and returns the
     * id the database generated; single() fails unless exactly one row comes back.
     */
    protected fun addItem(file: String, type: String, order: Int, duration: Int? = null, active: Boolean = true): String =
        backOffice(
            "INSERT INTO playlist_items (playlist_id, url, media_type, duration, display_order, is_active) " +
                "VALUES (?, ?, ?, ?, ?, ?) RETURNING id",
            playlistId, media(file), type, duration, order, active
        ).single()["id"].toString()

    protected fun media(file: String) = "http://localhost:54380/$file"

    /** Runs [block] with the stand-in's REST front stopped, then starts it again. */
    protected fun withFrontDown(block: () -> Unit) {
        // Kills any process whose command line matches the front script, then waits until its port
        // refuses connections.
        ProcessBuilder("pkill", "-f", "supabase/front.py").start().waitFor()
        waitUntil("the front to stop") { !frontUp() }
        try {
            block()
        } finally {
            // Restarted in finally, so a failing block still leaves the front running for later
            // tests.
            ProcessBuilder("/usr/bin/python3", File("stubs/supabase/front.py").absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            waitUntil("the front to start") { frontUp() }
        }
    }

    /**
     * The front counts as up when a TCP connection to its port succeeds.
     */
    private fun frontUp() = runCatching { Socket("localhost", 54321).close() }.isSuccess

    /** Lets the main looper and its clock run until [condition] holds. */
    protected fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException with this text once the real-time deadline
            // passes.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // Each pass moves the main looper's clock 16 ms and sleeps 10 ms of real time so other
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    /**
     * Records the controller so stopApp can pause, stop and destroy the activity.
     */
    protected fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
}

/** The texts that the activity's Compose content shows. */
fun screenText(activity: MainActivity): List<String> {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // The content view's first child hosts the Compose content, and that host's first child is the
    // view that owns the semantics tree.
    val root = (content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        // A node may carry several texts; all are appended, parents before children, in tree
        // order.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    // The unmerged tree keeps each text on its own node instead of folding it into a parent.
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    return texts
}
