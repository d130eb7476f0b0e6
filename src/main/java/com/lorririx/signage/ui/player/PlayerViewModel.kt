/*
 * Drives playback of one device's playlist. A flow from PlaylistRepository feeds the list, and
 * playItem picks the entry at a position taken modulo the list size. An item ends when its image
 * timer fires, when ExoPlayer reports STATE_ENDED, or through onItemError after a failure, and all
 * three advance through playItem, which first cancels any pending itemJob. start also runs a
 * heartbeat with a storage check and a one-second refresh of the overlay figures, all written into
 * the PlayerUiState flow that MainActivity renders.
 */
package com.lorririx.signage.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import com.lorririx.signage.data.repository.DeviceRepository
import com.lorririx.signage.data.repository.PlaylistRepository
import com.lorririx.signage.player.ExoPlayerManager
import com.lorririx.signage.util.NetworkTrafficMonitor
import com.lorririx.signage.util.PlayerConfig
import com.lorririx.signage.util.StorageManager
import com.lorririx.signage.util.SystemStatsProvider
import com.lorririx.signage.util.logging.InMemoryLogTree
import com.lorririx.signage.util.logging.UiLogEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Plays the device's active playlist in order and loops: videos through ExoPlayerManager, images
 * on the image layer for their duration. A failed item is skipped after
 * PlayerConfig.ERROR_RECOVERY_DELAY_MS.
 */
class PlayerViewModel(
    private val playlistRepository: PlaylistRepository,
    private val deviceRepository: DeviceRepository,
    private val exoPlayerManager: ExoPlayerManager,
    private val storageManager: StorageManager,
    logTree: InMemoryLogTree
) : ViewModel() {

    /**
     * Every writer goes through update, so concurrent copy steps don't overwrite each other's
     * fields.
     */
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /** Recent log lines, for the logs overlay. */
    val logs: StateFlow<List<UiLogEntry>> = logTree.logs

    /**
     * The ExoPlayer that MainActivity attaches its SurfaceView to.
     */
    val player: ExoPlayer = exoPlayerManager.initialize()

    private val trafficMonitor = NetworkTrafficMonitor.getInstance()
    /**
     * Replaced whole by each playlist emission; index may point past a shorter new list until the
     * next playItem wraps it with modulo.
     */
    private var playlist: List<PlaylistItemEntity> = emptyList()
    private var index = 0
    private var itemJob: Job? = null
    /**
     * Guards start so that a second call, for example after the activity is recreated, doesn't
     * launch the loops again.
     */
    private var started = false

    private val listener = object : AnalyticsListener {
        override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
            // A finished video moves on, and playItem wraps index + 1 back to 0 after the last
            // item.
            if (state == Player.STATE_ENDED) playItem(index + 1)
        }

        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            Timber.e(error, "Playback failed: ${_uiState.value.currentItem?.url}")
            // Same path as a failed image: wait, then skip.
            onItemError()
        }

        override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            // Android's own software decoders are named c2.android.* and OMX.google.*.
            val software = decoderName.startsWith("c2.android.") || decoderName.startsWith("OMX.google.")
            _uiState.update { it.copy(videoDecoderName = decoderName, isHardwareDecoding = !software) }
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            _uiState.update { it.copy(audioDecoderName = decoderName) }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks top to bottom, so player and listener
     * already exist here; moving this block above them would break that.
     */
    init {
        player.addAnalyticsListener(listener)
    }

    /** Starts playback of the device's playlist, the heartbeat and the figures of the overlays. */
    fun start(deviceId: String) {
        if (started) return
        started = true
        viewModelScope.launch {
            // Playback starts only when the old list was empty and the new one isn't, so an edit
            // to a running playlist takes effect at the next advance instead of cutting off the
            // current item.
            playlistRepository.getPlaylistFlow(deviceId).collect { items ->
                val idle = playlist.isEmpty()
                playlist = items
                if (idle && items.isNotEmpty()) playItem(0)
            }
        }
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the view model is cleared; each round
            // sends a heartbeat, refreshes the low-storage flag and waits POLL_INTERVAL_MS.
            while (true) {
                deviceRepository.sendHeartbeat(deviceId)
                _uiState.update { it.copy(isStorageLow = storageManager.isStorageLow()) }
                delay(PlayerConfig.POLL_INTERVAL_MS)
            }
        }
        viewModelScope.launch {
            while (true) {
                refreshFigures()
                // The figures are refreshed every second whether or not an overlay is shown.
                delay(1_000)
            }
        }
    }

    /** The remote's key: shows the next overlay. */
    fun cycleOverlay() {
        val modes = OverlayMode.entries
        // From LOGS, ordinal 3, (3 + 1) % 4 = 0 gives NONE.
        _uiState.update { it.copy(overlayMode = modes[(it.overlayMode.ordinal + 1) % modes.size]) }
    }

    /** Skips the current item after ERROR_RECOVERY_DELAY_MS; also called when an image can't be read. */
    fun onItemError() {
        // Cancelling first drops a pending image timer, so a failed image is skipped after the
        // recovery delay rather than after its own duration.
        itemJob?.cancel()
        itemJob = viewModelScope.launch {
            delay(PlayerConfig.ERROR_RECOVERY_DELAY_MS)
            playItem(index + 1)
        }
    }

    /**
     * Cancelling itemJob first keeps an older timer or error skip from moving the queue a second
     * time.
     */
    private fun playItem(position: Int) {
        itemJob?.cancel()
        // An empty playlist stops the player and clears the item; the collector in start restarts
        // at 0 when items arrive again.
        if (playlist.isEmpty()) {
            player.stop()
            _uiState.update { it.copy(currentItem = null, showImageLayer = false, currentImageUri = null) }
            return
        }
        // Wraps any position into the list: with 2 items, position 2 gives index 0, which is how
        // the queue loops.
        index = position % playlist.size
        val item = playlist[index]
        val isImage = item.mediaType == "image"
        // Stopping the player keeps a previous video from playing on behind the image layer.
        if (isImage) player.stop()
        // An image counts as playing at once; for a video the previous isPlaying stays until
        // onIsPlayingChanged reports the new value.
        _uiState.update {
            it.copy(
                currentItem = item,
                mediaType = item.mediaType,
                isCached = item.cachedFilePath != null,
                showImageLayer = isImage,
                currentImageUri = if (isImage) item.url else null,
                isPlaying = isImage || it.isPlaying
            )
        }
        if (isImage) {
            itemJob = viewModelScope.launch {
                // Duration is in seconds: duration 3 waits 3 × 1,000 = 3,000 ms, and a null
                // duration uses IMAGE_DURATION_DEFAULT_SECONDS.
                delay((item.duration?.toLong() ?: PlayerConfig.IMAGE_DURATION_DEFAULT_SECONDS) * 1_000)
                playItem(index + 1)
            }
        } else {
            // Only this one URL is handed over; the move to the next item comes from the
            // listener's STATE_ENDED or error callback.
            exoPlayerManager.playVideoQueue(listOf(item.url))
        }
    }

    private fun refreshFigures() {
        // Either format is null while no track of that kind is loaded, which shows as Unknown or
        // N/A below.
        val video = player.videoFormat
        val audio = player.audioFormat
        // Bitrate is in bits per second, so 2,500,000 shows as 2500 kbps; a value of zero or less
        // shows N/A, and so does such a frame rate, while 29.97 shows as 30.0.
        _uiState.update {
            it.copy(
                bufferPercentage = player.bufferedPercentage,
                playbackPosition = formatTime(player.currentPosition),
                duration = formatTime(player.duration),
                resolution = video?.let { v -> "${v.width}x${v.height}" } ?: "Unknown",
                videoCodec = video?.codecs ?: video?.sampleMimeType ?: "N/A",
                audioCodec = audio?.codecs ?: audio?.sampleMimeType ?: "N/A",
                bitrate = video?.bitrate?.takeIf { b -> b > 0 }?.let { b -> "${b / 1000} kbps" } ?: "N/A",
                fps = video?.frameRate?.takeIf { f -> f > 0 }?.let { f -> "%.1f".format(f) } ?: "N/A",
                cpuUsage = SystemStatsProvider.getCpuUsage(),
                temperature = SystemStatsProvider.getTemperature(),
                memoryUsage = SystemStatsProvider.getMemoryUsage(),
                networkStats = trafficMonitor.stats.value
            )
        }
    }

    private fun formatTime(ms: Long): String {
        // Negative inputs, such as an unknown duration, clamp to 0; 125,000 ms gives 125 s and
        // prints 02:05, and minutes are not capped, so 3,600,000 ms prints 60:00.
        val seconds = ms.coerceAtLeast(0) / 1000
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    override fun onCleared() {
        // The listener is detached first, then ExoPlayerManager releases the player.
        player.removeAnalyticsListener(listener)
        exoPlayerManager.release()
    }
}
