package com.lorririx.signage.player

import android.content.Context
import android.os.StatFs
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import timber.log.Timber
import java.io.File

/**
 * Provider for the Media3 Cache with dynamic size calculation.
 * Calculates 40% of available 'filesDir' storage, between 100MB and a 2GB maximum.
 */
class CacheProvider(context: Context) {
    /**
     * Constructing this opens the cache directory, so only one instance should exist per directory
     * at a time.
     */
    val simpleCache: SimpleCache

    init {
        val cacheDir = File(context.cacheDir, "media_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // 1. Calculate Dynamic Cache Size
        val statFs = StatFs(context.filesDir.absolutePath)
        val availableBytes =
            statFs.availableBlocksLong * statFs.blockSizeLong
        // Free space is measured on filesDir while the cache lives under cacheDir; with 10GB free
        // this gives 4GB, capped to 2GB.
        val calculatedSize = (availableBytes * 0.40).toLong()

        // Cap at 2GB
        val maxBytes: Long = 2L * 1024 * 1024 * 1024

        // Floor at 100MB
        val minBytes: Long = 100 * 1024 * 1024L

        // The floor is applied last, so with only 50MB free the limit is still 100MB even though
        // that exceeds free space.
        val dynamicCacheBytes = calculatedSize.coerceAtMost(maxBytes).coerceAtLeast(minBytes)

        Timber.i("Dynamic Cache Configured. Free: ${availableBytes / 1024 / 1024}MB. Cache Limit: ${dynamicCacheBytes / 1024 / 1024}MB")

        val evictor = LeastRecentlyUsedCacheEvictor(dynamicCacheBytes)
        val databaseProvider = StandaloneDatabaseProvider(context)

        // 2. Eviction Strategy / Self-Healing Initialization
        simpleCache = try {
            SimpleCache(cacheDir, evictor, databaseProvider)
        } catch (e: Exception) {
            // Self-healing: if the cache can't be opened, delete .uid files and retry
            Timber.e(e, "Cache locked or corrupted. Attempting self-healing...")
            // Only files ending in .uid are removed before the single retry; if the second
            // construction also throws, the exception escapes the constructor.
            cacheDir.listFiles { _, name -> name.endsWith(".uid") }?.forEach { it.delete() }
            SimpleCache(cacheDir, evictor, databaseProvider)
        }
    }
}
