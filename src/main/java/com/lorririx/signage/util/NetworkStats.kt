/*
 * Snapshot of usage counters, zero by default; cache counts as used only when the ratio exceeds
 * 50.
 */
package com.lorririx.signage.util

/**
 * Statistics for network usage.
 */
data class NetworkStats(
    val totalRequests: Int = 0,
    val cacheHits: Int = 0,
    val cacheMisses: Int = 0,
    val databaseUpdates: Int = 0,
    val cacheHitRatio: Int = 0
) {
    val isUsingCache: Boolean get() = cacheHitRatio > 50
}
