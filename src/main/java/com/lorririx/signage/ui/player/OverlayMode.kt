package com.lorririx.signage.ui.player

/**
 * What the player screen shows over the content; the remote's key moves to the next one.
 */
enum class OverlayMode {
    /**
     * Declaration order is the cycling order. After LOGS it wraps back to NONE.
     */
    NONE,
    DIAGNOSTICS,
    NETWORK_TRAFFIC,
    LOGS
}
