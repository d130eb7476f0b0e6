/*
 * Keeps one locally stored device record in step with the device API, keyed by a hardware id.
 * getOrCreateDevice fetches the server record, wipes stored playlists when the server id differs
 * from the stored one, then replaces the stored device, falling back to the stored row on any
 * exception. regenerateOtp and sendHeartbeat call the API per request.
 */
package com.lorririx.signage.data.repository

import com.lorririx.signage.data.local.dao.DeviceDao
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.local.entities.DeviceEntity
import com.lorririx.signage.data.remote.api.DeviceApi
import com.lorririx.signage.data.remote.models.toEntity
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

class DeviceRepository(
    private val deviceDao: DeviceDao,
    private val deviceApi: DeviceApi,
    private val playlistDao: PlaylistDao
) {

    /**
     * Reads from the DAO, not the API, so it reflects rows written by getOrCreateDevice and
     * regenerateOtp.
     */
    val deviceStatus: Flow<DeviceEntity?> = deviceDao.observeCurrentDevice()

    suspend fun getOrCreateDevice(deviceId: String): Result<DeviceEntity> {
        return try {
            val dto = deviceApi.getOrCreateDevice(deviceId)
            Timber.d("Syncing device: ${dto.deviceId}, paired: ${dto.isPaired}")

            // Check if the ID we fetched matches what we have locally.
            // If a device is stored for this hardware id but the server returned a different ID,
            // wipe the local content.
            val localDevice = deviceDao.getDeviceByHardwareId(deviceId)
            // With no stored row, as on first run, playlists are kept; only a differing stored id
            // wipes them.
            if (localDevice != null && localDevice.id != dto.id) {
                Timber.w("Device Identity Changed (New UUID). Clearing all local data.")
                playlistDao.clear()
            }

            // Clear and Update
            deviceDao.clear()

            val entity = dto.toEntity()
            deviceDao.insert(entity)
            Result.success(entity)
        } catch (e: Exception) {
            // If the exception came after deviceDao.clear(), the lookup below can find no row, so
            // the error is returned.
            Timber.e(e, "Offline or Error: fetching local device data")
            // Fallback to local data if API fails (e.g. offline)
            val local = deviceDao.getDeviceByHardwareId(deviceId)
            if (local != null) {
                Result.success(local)
            } else {
                Result.failure(e)
            }
        }
    }

    suspend fun regenerateOtp(deviceId: String): Result<DeviceEntity> {
        return try {
            // A null API response becomes a failure and storage is left untouched.
            val dto = deviceApi.regenerateOtp(deviceId) ?: return Result.failure(IllegalStateException("Device is already paired. Cannot regenerate code."))
            val entity = dto.toEntity()
            // Uses update rather than insert, so it expects the row getOrCreateDevice stored.
            deviceDao.update(entity)
            Result.success(entity)
        } catch (e: Exception) {
            Timber.e(e, "Failed to regenerate OTP")
            Result.failure(e)
        }
    }

    /**
     * Errors are only logged; callers get no result either way.
     */
    suspend fun sendHeartbeat(deviceId: String) {
        try {
            deviceApi.sendHeartbeat(deviceId)
        } catch (e: Exception) {
            Timber.e(e, "Heartbeat failed")
        }
    }
}
