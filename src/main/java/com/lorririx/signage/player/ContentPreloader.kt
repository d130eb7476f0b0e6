package com.lorririx.signage.player

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import com.lorririx.signage.util.StorageManager
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * Maintains a pipeline of media items to be downloaded into the CacheProvider.
 * Limits concurrent downloads to 2.
 */
class ContentPreloader(
    private val context: Context,
    private val cacheProvider: CacheProvider,
    private val playlistDao: PlaylistDao,
    private val storageManager: StorageManager
) {
    // Tracks ongoing downloads to prevent duplicate caching attempts
    private val activeDownloads = ConcurrentHashMap<String, Boolean>()

    /**
     * This job is never attached to any scope, so cancelling it does not stop running downloads.
     */
    private val downloadJob = SupervisorJob()

    private val upstreamFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)

    /**
     * Shares the same SimpleCache as the player, so bytes written here are the bytes playback
     * later reads.
     */
    private val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(cacheProvider.simpleCache)
        .setUpstreamDataSourceFactory(upstreamFactory)
        // Ignore cache if there's a read error
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    // We restrict parallelism to 2 at a time
    private val preloadDispatcher = Dispatchers.IO.limitedParallelism(2)

    /**
     * Prefetch an entire playlist, downloading items concurrently.
     */
    suspend fun preloadPlaylist(items: List<PlaylistItemEntity>) = withContext(preloadDispatcher) {
        Timber.i("Starting preload for ${items.size} items")
        // Every item gets its own async, but the dispatcher runs at most two at once; awaitAll
        // rethrows only if a child throws, and preloadItem catches Exception itself.
        val jobs = items.map { item ->
            async {
                preloadItem(item.url, item.id)
            }
        }
        jobs.awaitAll()
        Timber.i("Preload finished")
    }

    /**
     * Downloads a single item to the cache if not already cached.
     */
    private suspend fun preloadItem(url: String, itemId: String? = null) {
        if (storageManager.isStorageLow()) {
            Timber.e("Storage Critical (<500MB): Skipping download for $url")
            return
        }
        // Skip if we're already preloading it
        if (activeDownloads.containsKey(url)) {
            Timber.d("Already downloading: $url")
            return
        }
        
        // Skip if it's already fully in the cache
        if (isCached(url)) {
            Timber.d("Fully cached: $url")
            // The cached path stored is the remote URL itself, since playback resolves it through
            // the cache by that key.
            itemId?.let { playlistDao.updateCachedPath(it, url) }
            return
        }

        // Cleared in finally so a failed or cancelled download can be retried on the next preload.
        activeDownloads[url] = true
        
        try {
            Timber.d("Downloading: $url")
            val dataSpec = DataSpec(Uri.parse(url))
            
            // CacheWriter streams the remote url into the cacheProvider.simpleCache
            // Note: CacheWriter call is blocking, so it runs inside our IO dispatcher
            val cacheWriter = CacheWriter(
                cacheDataSourceFactory.createDataSource(),
                dataSpec,
                null
            ) { _, _, _ -> }

            // Blocks this dispatcher thread until the whole resource is written, or throws on
            // network or cache failure.
            cacheWriter.cache()
            Timber.d("Completed download: $url")
            
            itemId?.let { 
                playlistDao.updateCachedPath(it, url) // Mark as fully cached
                Timber.i("Updated DB cached path for item: $it")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to download: $url")
        } finally {
            activeDownloads.remove(url)
        }
    }

    /**
     * Checks if the file is fully downloaded in the cache.
     */
    private fun isCached(url: String): Boolean {
        val contentLength = cacheProvider.simpleCache.getContentMetadata(url).let {
            ContentMetadata.getContentLength(it)
        }
        // Without a recorded length the item cannot be proven complete, so it is treated as not
        // cached and downloaded again.
        if (contentLength == androidx.media3.common.C.LENGTH_UNSET.toLong()) {
            return false
        }
        val bytesCached = cacheProvider.simpleCache.getCachedBytes(url, 0, contentLength)
        // Uses the URL as the cache key, which matches the default key CacheDataSource derives
        // from the URI.
        return bytesCached >= contentLength
    }
}
