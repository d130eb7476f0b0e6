package com.lorririx.signage.util

/**
 * Centralized configuration for media playback and buffer settings.
 */
object PlayerConfig {
    /**
     * Buffer values are in milliseconds. The playback start and rebuffer thresholds sit below the
     * minimum buffer.
     */
    const val BUFFER_MIN_MS = 15000
    const val BUFFER_MAX_MS = 50000
    const val BUFFER_PLAYBACK_START_MS = 2500
    const val BUFFER_REBUFFER_MS = 5000
    const val POLL_INTERVAL_MS = 60000L
    const val IMAGE_DURATION_DEFAULT_SECONDS = 10L
    const val ERROR_RECOVERY_DELAY_MS = 2000L
}
