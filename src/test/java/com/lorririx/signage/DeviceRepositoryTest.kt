/*
 * Checks DeviceRepository and PlaylistApi against the server rows read with backOffice and against
 * the local Room copies.
 */
package com.lorririx.signage

import com.lorririx.signage.data.local.dao.DeviceDao
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.remote.api.PlaylistApi
import com.lorririx.signage.data.repository.DeviceRepository
import com.lorririx.signage.data.repository.PlaylistRepository
import com.lorririx.signage.util.ApiResult
import com.lorririx.signage.util.NetworkTrafficMonitor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRepositoryTest : StandInTest() {

    @Test
    fun registrationStoresTheDeviceAndFallsBackToItOffline() = runBlocking {
        val repository = koin<DeviceRepository>()
        // A new device must match the server row's id and registration code and also be stored in
        // the local table.
        val device = repository.getOrCreateDevice(deviceId).getOrThrow()
        val row = backOffice("SELECT id, registration_code FROM devices WHERE device_id = ?", deviceId).single()
        assertEquals(row["id"].toString(), device.id)
        assertEquals(row["registration_code"], device.registrationCode)
        assertEquals(device, koin<DeviceDao>().getDeviceByHardwareId(deviceId))

        // Inside withFrontDown the same device must still come back, which the test expects from
        // the locally stored copy.
        withFrontDown {
            runBlocking { assertEquals(device, repository.getOrCreateDevice(deviceId).getOrThrow()) }
        }
    }

    @Test
    fun aNewServerIdForTheSameHardwareClearsTheStoredPlaylist() = runBlocking {
        pairedDevice()
        addItem("image.png", "image", 0)
        val repository = koin<DeviceRepository>()
        repository.getOrCreateDevice(deviceId).getOrThrow()
        koin<PlaylistRepository>().refreshPlaylist(deviceId).getOrThrow()
        assertEquals(1, koin<PlaylistDao>().getAllPlaylistItems().size)

        // Deleting the server row makes the next getOrCreateDevice return a renewed device; the
        // local row must match it, and the playlist stored under the old one must be gone.
        backOffice("DELETE FROM devices WHERE device_id = ?", deviceId)
        val renewed = repository.getOrCreateDevice(deviceId).getOrThrow()
        assertEquals(renewed, koin<DeviceDao>().getDeviceByHardwareId(deviceId))
        assertTrue(koin<PlaylistDao>().getAllPlaylistItems().isEmpty())
    }

    @Test
    fun aNewPairingCodeOnlyWhileNotPaired() = runBlocking {
        val repository = koin<DeviceRepository>()
        repository.getOrCreateDevice(deviceId).getOrThrow()
        // regenerateOtp must write the same pairing code to the server and the local row, and must
        // refuse once is_paired is set.
        val renewed = repository.regenerateOtp(deviceId).getOrThrow()
        val row = backOffice("SELECT pairing_code FROM devices WHERE device_id = ?", deviceId).single()
        assertNotNull(renewed.pairingCode)
        assertEquals(row["pairing_code"], renewed.pairingCode)
        assertEquals(renewed, koin<DeviceDao>().getDeviceByHardwareId(deviceId))

        backOffice("UPDATE devices SET is_paired = true WHERE device_id = ?", deviceId)
        val paired = repository.regenerateOtp(deviceId)
        assertEquals("Device is already paired. Cannot regenerate code.", paired.exceptionOrNull()?.message)
    }

    @Test
    fun aFailedPlaylistFetchIsLoggedAndRethrown() {
        withFrontDown {
            // Inside withFrontDown the fetch must throw, and NetworkTrafficMonitor must record the
            // playlist_items call with the result ERROR.
            assertThrows(Exception::class.java) { runBlocking { koin<PlaylistApi>().fetchPlaylist(deviceId) } }
        }
        val event = NetworkTrafficMonitor.getInstance().networkEvents.value.first()
        assertEquals("playlist_items" to ApiResult.ERROR, event.endpoint to event.result)
    }
}
