package com.lorririx.signage

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import com.lorririx.signage.data.repository.PlaylistRepository
import com.lorririx.signage.player.CacheProvider
import com.lorririx.signage.util.ApiCallType
import com.lorririx.signage.util.NetworkTrafficMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

class PlaylistSyncTest : StandInTest() {
    private lateinit var repository: PlaylistRepository
    /**
     * A getter, so each read takes the monitor's current snapshot rather than one taken at
     * construction.
     */
    private val stats get() = NetworkTrafficMonitor.getInstance().stats.value

    @Before
    fun pair() {
        // The device row must exist and be paired before the repository is resolved and refreshed.
        pairedDevice()
        repository = koin()
    }

    /**
     * getOrThrow turns a failed refresh into an exception, so a test fails at the refresh rather
     * than at a later assertion.
     */
    private fun refresh() = runBlocking { repository.refreshPlaylist(deviceId).getOrThrow() }
    /**
     * Keyed by URL, which each test keeps unique; rows sharing a URL would collapse to the last
     * one read.
     */
    private fun stored() = runBlocking { koin<PlaylistDao>().getAllPlaylistItems().associateBy { it.url } }
    private fun cachedBytes(url: String) = koin<CacheProvider>().simpleCache.getCachedBytes(url, 0, Long.MAX_VALUE)

    @Test
    fun onlyActiveItemsComeOutInDisplayOrder() = runBlocking {
        // Display orders 2, 0 and 1: the inactive order-0 row must be dropped, leaving the clip
        // (1) ahead of the image (2).
        val last = addItem("image.png", "image", 2)
        addItem("image2.png", "image", 0, active = false)
        val first = addItem("clip.mp4", "video", 1)
        refresh()
        assertEquals(listOf(first, last), repository.playlist.first().map { it.id })
    }

    @Test
    fun anUnchangedPlaylistIsACacheHitAndAChangedOneIsWritten() {
        val item = addItem("image.png", "image", 0)
        refresh()
        // The first refresh finds nothing stored: one miss, written to the database once.
        assertEquals(Triple(0, 1, 1), Triple(stats.cacheHits, stats.cacheMisses, stats.databaseUpdates))
        refresh()
        // The same rows come back: one hit and no further write.
        assertEquals(Triple(1, 1, 1), Triple(stats.cacheHits, stats.cacheMisses, stats.databaseUpdates))
        // Two fetches, the miss, its DB update and the hit: each is one request.
        assertEquals(Pair(5, 20), Pair(stats.totalRequests, stats.cacheHitRatio))
        // A back-office edit of one field is enough to make the next fetch differ from what is
        // stored, giving a second miss and a second write.
        backOffice("UPDATE playlist_items SET duration = 30 WHERE id = ?::uuid", item)
        refresh()
        assertEquals(Triple(1, 2, 2), Triple(stats.cacheHits, stats.cacheMisses, stats.databaseUpdates))
        assertEquals(30, stored().values.single().duration)
    }

    @Test
    fun itemsAreCachedAndTheirPathKeptOnlyWhileTheUrlIsUnchanged() {
        addItem("image.png", "image", 0)
        val video = addItem("clip.mp4", "video", 1)
        refresh()
        for (file in listOf("image.png", "clip.mp4")) {
            assertEquals(File("stubs/supabase/media/$file").length(), cachedBytes(media(file)))
            // cachedFilePath holds the URL itself, the key under which the cache stores the bytes.
            assertEquals(media(file), stored().getValue(media(file)).cachedFilePath)
        }
        backOffice("UPDATE playlist_items SET url = ? WHERE id = ?::uuid", media("missing.mp4"), video)
        refresh()
        assertEquals(media("image.png"), stored().getValue(media("image.png")).cachedFilePath)
        // The changed row gets no path, while the unchanged image row keeps its own.
        assertNull(stored().getValue(media("missing.mp4")).cachedFilePath)
    }

    @Test
    fun downloadsAreSkippedWhileStorageIsLow() {
        // 100 MiB (100 × 2^20 bytes), down from the 8 GiB the base class sets before each test.
        setFreeSpace(100L shl 20)
        addItem("image.png", "image", 0)
        refresh()
        assertNull(stored().getValue(media("image.png")).cachedFilePath)
        assertEquals(0, cachedBytes(media("image.png")))
    }

    @Test
    fun pollingPausesOfflineAndRefreshesAtOnceWhenBack() {
        addItem("image.png", "image", 0)
        // Counts the playlist fetches the monitor has recorded so far.
        val fetches = { NetworkTrafficMonitor.getInstance().networkEvents.value.count { it.type == ApiCallType.PLAYLIST_FETCH } }
        var latest = emptyList<PlaylistItemEntity>()
        // Collects on the main dispatcher, so the flow only advances while the test idles the main
        // looper, as waitUntil does.
        val collecting = CoroutineScope(Dispatchers.Main).launch { repository.getPlaylistFlow(deviceId).collect { latest = it } }
        waitUntil("the first refresh") { latest.size == 1 }

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        // Both the active network info and the registered callbacks are changed, so either way the
        // app reads connectivity it sees the device as offline.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        addItem("image2.png", "image", 1)
        // Three minutes of looper time plus a second of real time for background work; the fetch
        // count must stay at the first refresh, so the item added meanwhile is not fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        Thread.sleep(1_000)
        assertEquals(1, fetches())

        val wifi = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        connectivity.setActiveNetworkInfo(wifi)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        // The refresh on reconnection must bring in the item added while offline, within a longer
        // timeout.
        waitUntil("the refresh on reconnection", timeoutMs = 10_000) { latest.size == 2 }
        // Cancelled so the collector does not keep running into the next test.
        collecting.cancel()
    }
}
