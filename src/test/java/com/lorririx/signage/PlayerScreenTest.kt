package com.lorririx.signage

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.session.MediaSession
import com.lorririx.signage.player.ExoPlayerManager
import com.lorririx.signage.service.MediaPlaybackService
import com.lorririx.signage.ui.player.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Launches MainActivity on a paired device and follows PlayerViewModel's state as items play. Most
 * checks wait for the current URL to change rather than driving time by hand. One test advances
 * the main looper to prove that an image holds for its duration.
 */
class PlayerScreenTest : StandInTest() {
    private lateinit var activity: MainActivity
    /**
     * Looked up on each access, so it always returns the activity's current PlayerViewModel.
     */
    private val player get() = activity.getViewModel<PlayerViewModel>()
    private val current get() = player.uiState.value.currentItem?.url

    @Before
    fun pair() = pairedDevice().let { }

    /**
     * A recorded start of MediaPlaybackService shows that the player screen has composed.
     */
    private fun launchPlayer() {
        activity = launch()
        waitUntil("the player screen") { shadowOf(app).peekNextStartedService() != null }
    }

    @Test
    fun anImageShowsForItsDurationThenTheQueueMovesOnAndLoops() {
        addItem("image.png", "image", 0, duration = 3)
        addItem("clip.mp4", "video", 1)
        launchPlayer()
        waitUntil("the image") { current == media("image.png") }
        assertTrue(player.uiState.value.showImageLayer)
        assertEquals(media("image.png"), player.uiState.value.currentImageUri)
        // 2,500 ms is short of the 3 × 1,000 ms image delay, so the image must still be current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertEquals(media("image.png"), current)

        waitUntil("the video") { current == media("clip.mp4") }
        assertFalse(player.uiState.value.showImageLayer)
        assertEquals(media("clip.mp4"), player.player.currentMediaItem?.localConfiguration?.uri.toString())
        // After the last item, the modulo in playItem wraps back to index 0.
        waitUntil("the loop back to the image") { current == media("image.png") }
    }

    @Test
    fun aFailingItemIsSkipped() {
        // The missing image fails to load, so it is skipped after the recovery delay well before
        // its 60 seconds run out.
        addItem("missing.png", "image", 0, duration = 60)
        addItem("image.png", "image", 1)
        launchPlayer()
        waitUntil("the missing image") { current == media("missing.png") }
        waitUntil("the next item") { current == media("image.png") }
    }

    @Test
    fun theRemoteKeyCyclesTheOverlays() {
        addItem("image.png", "image", 0)
        launchPlayer()
        waitUntil("the image") { current == media("image.png") }
        // One check per menu press, in enum order: diagnostics, network traffic, logs, then back
        // to NONE with no panel shown.
        val overlays = listOf<(List<String>) -> Boolean>(
            { "Diagnostics" in it && "image" in it && it.any { t -> t.startsWith("Load: ") } && it.any { t -> t.endsWith("MB") } },
            { "Network Traffic" in it && "get_device_playlist_android" in it },
            { it.any { t -> "Fetched 1 playlist items" in t } },
            { "Diagnostics" !in it && "Network Traffic" !in it }
        )
        for ((i, shows) in overlays.withIndex()) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            waitUntil("overlay $i") { shows(screenText(activity)) }
        }
    }

    @Test
    fun theServiceRunsInTheForegroundAndHandsOutThePlayersSessionWhileHeartbeatsGoOut() {
        launchPlayer()
        // A non-null last_seen shows that the heartbeat loop has reached the server.
        waitUntil("the heartbeat") {
            backOffice("SELECT last_seen FROM devices WHERE device_id = ?", deviceId).single()["last_seen"] != null
        }
        val intent = shadowOf(app).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, intent.component!!.className)
        // The service is built from the recorded intent and must post a foreground notification
        // and hand out ExoPlayerManager's session.
        val service = Robolectric.buildService(MediaPlaybackService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle())
        assertSame(koin<ExoPlayerManager>().mediaSession, service.onGetSession(controller))
        assertNotNull(service.onGetSession(controller))
    }
}
