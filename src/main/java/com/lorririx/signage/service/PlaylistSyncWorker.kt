/*
 * Runs a periodic background job that refreshes the device's playlist and uploads buffered logs to
 * Supabase. Each run derives the device ID and refreshes the playlist, pruning cached files only
 * if the refresh succeeds. It then sends one batch of logs through a remote procedure call and
 * deletes exactly that batch locally. The companion's start schedules the job under a unique name,
 * to run only when a network is connected.
 */
package com.lorririx.signage.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorririx.signage.data.local.dao.LogDao
import com.lorririx.signage.data.repository.DeviceRepository
import com.lorririx.signage.data.repository.PlaylistRepository
import com.lorririx.signage.util.DeviceIdGenerator
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

class PlaylistSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {

    /**
     * The dependencies are resolved lazily from Koin on first use, so Koin must be started before
     * doWork runs.
     */
    private val playlistRepository: PlaylistRepository by inject()
    private val deviceRepository: DeviceRepository by inject()
    private val logDao: LogDao by inject()
    private val supabaseClient: SupabaseClient by inject()

    override suspend fun doWork(): Result {
        Timber.d("Starting Playlist Sync & Telemetry Upload...")

        try {
            val deviceId = DeviceIdGenerator.generateDeviceId(applicationContext)

            // 1. Sync Playlist
            val playlistResult = playlistRepository.refreshPlaylist(deviceId)
            // If cleanupCache throws inside onSuccess, the outer catch turns the whole run into
            // Result.failure.
            playlistResult.onFailure {
                Timber.w("Playlist Sync Failed")
            }.onSuccess {
                Timber.i("Playlist Sync Successful")

                // 2. Clear cache of old files
                playlistRepository.cleanupCache()
            }

            // 3. Upload Logs (Batching)
            try {
                // Deleting by the IDs of this batch leaves any logs written during the upload for
                // a later run.
                val logs = logDao.getBatchLogs()
                if (logs.isNotEmpty()) {
                    Timber.d("Uploading ${logs.size} buffered logs...")

                    // Upload the whole batch through the 'insert_app_logs' RPC
                    supabaseClient.postgrest.rpc("insert_app_logs", mapOf("logs" to logs))

                    // 4. Clear Local Logs on Success
                    logDao.deleteLogs(logs.map { it.id })
                    Timber.i("Uploaded and cleared ${logs.size} logs.")
                }
            } catch (e: Exception) {
                // Nothing is deleted on failure, so the same logs are retried on the next run.
                Timber.e(e, "Failed to upload telemetry")
                // Don't fail the whole job for logs
            }

            // The outcome depends only on the playlist refresh: a telemetry failure alone still
            // returns success.
            return if (playlistResult.isSuccess) Result.success() else Result.retry()
        } catch (e: Exception) {
            Timber.e(e, "Error in PlaylistSyncWorker")
            return Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "playlist_sync_work"
        /**
         * Fifteen minutes is the shortest repeat interval WorkManager allows for periodic work.
         */
        private const val SYNC_INTERVAL_MINUTES = 15L

        fun start(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<PlaylistSyncWorker>(
                SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already scheduled job untouched, so repeated start calls never reset
            // its timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }
    }
}
