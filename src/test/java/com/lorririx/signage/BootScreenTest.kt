/*
 * Drives MainActivity through the boot states by changing this device's server row with backOffice
 * and waiting for the screen text to follow.
 */
package com.lorririx.signage

import androidx.work.WorkManager
import com.lorririx.signage.service.MediaPlaybackService
import com.lorririx.signage.ui.boot.BootViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Shadows.shadowOf

class BootScreenTest : StandInTest() {

    @Test
    fun newDeviceShowsItsCodesThenOpensThePlayerOncePaired() {
        val activity = launch()
        waitUntil("the registration code") { "Código de registro" in screenText(activity) }
        // The code on screen must be the one the server holds for this device.
        val registered = backOffice("SELECT registration_code FROM devices WHERE device_id = ?", deviceId).single()
        assert(registered["registration_code"] in screenText(activity))

        backOffice("UPDATE devices SET pairing_code = 'PAIR42' WHERE device_id = ?", deviceId)
        waitUntil("the pairing code") { "PAIR42" in screenText(activity) }

        // Pairing plus a playlist id must switch to the player screen, seen through the recorded
        // start of MediaPlaybackService, hide both code labels and enqueue exactly one
        // playlist_sync_work.
        backOffice("UPDATE devices SET is_paired = true, playlist_id = ? WHERE device_id = ?", playlistId, deviceId)
        waitUntil("the player screen") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assert(screenText(activity).none { it.startsWith("Código") })
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("playlist_sync_work").get()
        assertEquals(1, sync.size)
    }

    @Test
    fun errorShowsWhileTheServerIsDownAndRetryRecovers() {
        lateinit var activity: MainActivity
        // Inside withFrontDown the connection error and the retry button must show; after the
        // block, calling retry alone must bring back the registration code.
        withFrontDown {
            activity = launch()
            waitUntil("the error") { screenText(activity).any { it.startsWith("Erro de conexão") } }
            assert("Tentar novamente" in screenText(activity))
        }
        activity.getViewModel<BootViewModel>().retry()
        waitUntil("the registration code") { "Código de registro" in screenText(activity) }
    }
}
