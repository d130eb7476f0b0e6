package com.lorririx.signage.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import com.lorririx.signage.util.PlayerConfig
import timber.log.Timber

/**
 * Wrapper around the ExoPlayer instance.
 * Centralizes player initialization, caching data source, and lifecycle management.
 */
class ExoPlayerManager(
    private val context: Context,
    private val cacheProvider: CacheProvider
) {
    var player: ExoPlayer? = null
        private set
        
    var mediaSession: MediaSession? = null

    /**
     * Idempotent: later calls return the existing player and leave the session and its
     * configuration unchanged.
     */
    fun initialize(): ExoPlayer {
        if (player == null) {
            Timber.i("Initializing ExoPlayer")

            // 1. Construct the MediaSourceFactory with our custom caching DataSource
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(cacheProvider.simpleCache)
                .setUpstreamDataSourceFactory(
                    DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                )
                // Ignore cache if there's a read error
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            // Playback reads through the same SimpleCache that ContentPreloader fills, so
            // preloaded items play without refetching.
            val mediaSourceFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)

            // 2. Configure Load Control
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    PlayerConfig.BUFFER_MIN_MS,
                    PlayerConfig.BUFFER_MAX_MS,
                    PlayerConfig.BUFFER_PLAYBACK_START_MS,
                    PlayerConfig.BUFFER_REBUFFER_MS
                )
                .build()

            // 3. Build the Player
            player = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build().apply {
                    // Scale video to fit the output surface
                    videoScalingMode = androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    // Any later prepare starts playback at once without an explicit play call.
                    playWhenReady = true
                }

            // 4. Create a Media Session for OS-level remote control support
            mediaSession = MediaSession.Builder(context, player!!)
                .setId("DigitalSignageSession")
                .build()
        }
        return player!!
    }

    /**
     * Queues the given URIs and starts playback at the given index.
     */
    fun playVideoQueue(uris: List<String>, startAtIndex: Int = 0) {
        // An empty list leaves the current queue playing instead of clearing it.
        if (uris.isEmpty()) return
        
        // Does nothing until initialize has run; queued URIs are dropped silently.
        player?.let { p ->
            Timber.d("ExoPlayer queuing ${uris.size} videos, starting at index $startAtIndex")
            val mediaItems = uris.map { MediaItem.fromUri(it) }
            p.setMediaItems(mediaItems)
            if (startAtIndex != 0) {
                // Seeks to the start of that item; an index beyond the queue size makes the player
                // throw IllegalSeekPositionException.
                p.seekTo(startAtIndex, 0)
            }
            p.prepare()
            p.play()
        }
    }

    fun release() {
        Timber.i("Releasing ExoPlayer")
        // The session wraps the player, so it is released first.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
    }
}
