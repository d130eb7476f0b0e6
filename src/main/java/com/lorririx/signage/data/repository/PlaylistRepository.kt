package com.lorririx.signage.data.repository

import android.content.Context
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import com.lorririx.signage.data.remote.api.PlaylistApi
import com.lorririx.signage.player.ContentPreloader
import com.lorririx.signage.util.NetworkObserver
import com.lorririx.signage.util.NetworkTrafficMonitor
import com.lorririx.signage.util.PlayerConfig
import com.lorririx.signage.util.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import timber.log.Timber

/**
 * Polling runs only while a collector of getPlaylistFlow is active; the playlist property is a
 * plain database flow and never triggers a refresh.
 */
class PlaylistRepository(
    private val context: Context,
    private val playlistDao: PlaylistDao,
    private val playlistApi: PlaylistApi,
    private val contentPreloader: ContentPreloader,
    private val storageManager: StorageManager,
    val networkObserver: NetworkObserver
) {
    // Expose the flow from DAO
    val playlist: Flow<List<PlaylistItemEntity>> = playlistDao.getActivePlaylist()
    
    private val trafficMonitor = NetworkTrafficMonitor.getInstance()

    /**
     * Emits the active playlist from the local database while polling the API
     * for updates in the background.
     * 
     * Interval: 60 Seconds
     * Network Aware: Pauses polling if offline, resumes when online.
     */
    fun getPlaylistFlow(deviceId: String): Flow<List<PlaylistItemEntity>> = channelFlow {
        // launch polling flow in background
        val pollingJob = launch {
            // collectLatest cancels the polling loop whenever connectivity changes, so a new
            // connected value restarts polling with an immediate refresh rather than waiting out
            // the remaining delay.
            networkObserver.isConnected.collectLatest { isConnected ->
                if (isConnected) {
                    Timber.i("Network Connected. Starting/Resuming Polling.")
                    while (isActive) {
                        // refreshPlaylist catches its own exceptions, so one failed poll is logged
                        // and the loop keeps running on the next 60-second tick.
                        refreshPlaylist(deviceId).let { result ->
                            if (result.isFailure) {
                                Timber.e(result.exceptionOrNull(), "Poll failed")
                            }
                        }
                        // Wait for next poll in 60 seconds
                        delay(PlayerConfig.POLL_INTERVAL_MS)
                    }
                } else {
                    Timber.w("Network Lost. Polling Paused.")
                    // collectLatest cancels the running loop above; it restarts once connected again.
                }
            }
        }
        
        // Always emit the cached playlist from DB
        playlistDao.getActivePlaylist().collect {
            send(it)
        }
        
        // Clean up polling job when flow is cancelled
        pollingJob.cancel()
    }

    /**
     * Fetches playlist from API and updates Room Database.
     * "Smart Diff": Only updates DB if content actually changed.
     */
    suspend fun refreshPlaylist(deviceId: String): Result<Unit> {
        return try {
            // 1. Fetch from API
            val remoteItems = playlistApi.fetchPlaylist(deviceId)
            Timber.d("Fetched ${remoteItems.size} items from API")

            // 2. Map and Sort
            // Fetch existing items to preserve 'cachedFilePath'
            val existingItemsMap = playlistDao.getAllPlaylistItems().associateBy { it.id }
            
            // Items are keyed by id, so a remote item whose id is not in the local table starts
            // with no cached file; missing duration, order and active flag default to 10, 0 and
            // true.
            val newPlaylist = remoteItems.map { dto ->
                val existing = existingItemsMap[dto.id]
                
                PlaylistItemEntity(
                    id = dto.id,
                    createdAt = dto.createdAt,
                    playlistId = dto.playlistId,
                    url = dto.url,
                    mediaType = dto.mediaType,
                    duration = dto.duration ?: PlayerConfig.IMAGE_DURATION_DEFAULT_SECONDS.toInt(),
                    displayOrder = dto.displayOrder ?: 0,
                    isActive = dto.isActive ?: true,
                    name = dto.name,
                    updatedAt = dto.updatedAt,
                    checksumMd5 = dto.checksumMd5,
                    // Preserve cached file path if URL hasn't changed
                    cachedFilePath = if (existing?.url == dto.url) existing?.cachedFilePath else null
                )
            }

            // 3. Smart Diff Check
            val currentPlaylist = existingItemsMap.values.sortedBy { it.displayOrder } // Reuse fetched data
            val incomingPlaylist = newPlaylist.sortedBy { it.displayOrder }
            
            // This relies on PlaylistItemEntity equality covering every field, including
            // cachedFilePath. Items sharing a displayOrder keep their relative order because
            // sortedBy is stable, but a mere reordering between them still counts as a change.
            if (currentPlaylist == incomingPlaylist) {
                Timber.d("Playlist is identical. Checking for missing cache items...")
                trafficMonitor.logCacheHit("playlist_items")
                
                // Even if identical, we must PRELOAD to ensure data exists (offline-first)
                contentPreloader.preloadPlaylist(incomingPlaylist)
            } else {
                Timber.i("Playlist changed. Updating DB.")
                trafficMonitor.logCacheMiss("playlist_items")
                trafficMonitor.logDatabaseUpdate("Playlist content changed")
                
                // 4. Update Database
                playlistDao.updatePlaylist(newPlaylist)
                
                // 5. Trigger Smart Preloading (Critical for Offline Mode)
                Timber.i("Triggering content preload...")
                contentPreloader.preloadPlaylist(newPlaylist)
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to refresh playlist")
            Result.failure(e)
        }
    }

    // Only checks storage and logs; no files are deleted here.
    suspend fun cleanupCache() {
        // Only logs when storage is low; both messages go out on the same check.
        if (storageManager.isStorageLow()) {
            Timber.w("Storage Critical! Triggering emergency cache prune...")
            Timber.w("Storage Critical! Downloads are blocked by ContentPreloader. Playing offline content.")
        }
    }
}
