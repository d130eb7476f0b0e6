/*
 * Holds one immutable snapshot of the player screen: playback flag, overlay mode, current item,
 * image layer, and diagnostic text for decoding, device load, network and storage. Defaults
 * describe an idle player with nothing loaded.
 */
package com.lorririx.signage.ui.player

import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import com.lorririx.signage.util.NetworkStats

/**
 * As a data class, copy can change a single field while keeping the rest, and equality compares
 * every field.
 */
data class PlayerUiState(
    val isPlaying: Boolean = false,
    val overlayMode: OverlayMode = OverlayMode.NONE,
    val currentItem: PlaylistItemEntity? = null,
    val showImageLayer: Boolean = false,
    val currentImageUri: String? = null,
    val bufferPercentage: Int = 0,
    val resolution: String = "Unknown",
    val cpuUsage: String = "N/A",
    val temperature: String = "N/A",
    val memoryUsage: String = "N/A",
    
    // Diagnostic Details
    val mediaType: String = "",
    val isCached: Boolean = false,
    val fileSize: String = "N/A",
    val videoCodec: String = "N/A",
    val audioCodec: String = "N/A",
    val videoDecoderName: String = "N/A",
    val audioDecoderName: String = "N/A",
    val isHardwareDecoding: Boolean = false,
    val bitrate: String = "N/A",
    val fps: String = "N/A",
    val playbackPosition: String = "00:00",
    val duration: String = "00:00",
    val networkStats: NetworkStats = NetworkStats(),
    val isStorageLow: Boolean = false
)
