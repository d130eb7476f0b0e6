/*
 * Holds one recorded network call with its timing, size and result, and renders its timestamp two
 * ways: as a local clock time and as a rough age relative to now.
 */
package com.lorririx.signage.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Represents a single network event for traffic monitoring.
 */
data class NetworkEvent(
    val timestamp: Long,
    val endpoint: String,
    val type: ApiCallType,
    val durationMs: Long,
    val responseSize: Long,
    val result: ApiResult
) {
    val formattedTimestamp: String get() {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun getTimeAgo(): String {
        val diff = System.currentTimeMillis() - timestamp
        return when {
            diff < 1000 -> "just now"
            // Each unit is cut down by integer division, so a diff of 125000 ms gives "2m ago".
            diff < 60000 -> "${diff / 1000}s ago"
            diff < 3600000 -> "${diff / 60000}m ago"
            else -> "${diff / 3600000}h ago"
        }
    }
}
