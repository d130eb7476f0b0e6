/*
 * Renders a debug panel fed by two state streams from a traffic monitor: a list of network events
 * and a set of aggregate stats. The stats drive the header's cache indicator and a stats card
 * built from label-over-value items, while the events drive a scrollable list of rows. Each row
 * lays out timestamp, type icon, endpoint details and a result-coloured dot, using a byte
 * formatter for response sizes. Any emission on either stream recomposes the panel.
 */
package com.lorririx.signage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorririx.signage.util.ApiCallType
import com.lorririx.signage.util.ApiResult
import com.lorririx.signage.util.NetworkEvent
import com.lorririx.signage.util.NetworkStats
import com.lorririx.signage.util.NetworkTrafficMonitor

/**
 * Real-time network traffic overlay for debugging.
 * Shows recent API calls with timing and cache hit/miss status.
 */
@Composable
fun NetworkTrafficOverlay(
    modifier: Modifier = Modifier,
    trafficMonitor: NetworkTrafficMonitor = NetworkTrafficMonitor.getInstance()
) {
    // Each collectAsState subscribes to the monitor's flow, and every new value recomposes the
    // panel. The monitor defaults to the shared instance from getInstance, but callers may pass
    // their own.
    val events by trafficMonitor.networkEvents.collectAsState()
    val stats by trafficMonitor.stats.collectAsState()
    
    // The width is clamped between 400 and 500 dp. Because background comes before padding, the
    // rounded dark backdrop also covers the 16 dp padding.
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .padding(16.dp)
            .widthIn(min = 400.dp, max = 500.dp)
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Network Traffic",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(8.dp))
            
            // Cache status indicator
            val cacheIndicator = if (stats.isUsingCache) "\uD83D\uDFE2 Cache" else "\uD83D\uDD34 Fetching"
            // The colour follows the same isUsingCache flag as the label, so the text and its
            // colour always agree: green when cache is in use, red otherwise.
            Text(
                text = cacheIndicator,
                color = if (stats.isUsingCache) Color.Green else Color.Red,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // Stats row
        NetworkStatsCard(stats)
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // Recent events header
        Text(
            text = "RECENT REQUESTS",
            color = Color(0xFF00BFFF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // Events list
        Column(
            modifier = Modifier
                .height(250.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Only the first ten events in the list's own order are drawn. Each row is followed by
            // a 6 dp gap, including the last one. The box is fixed at 250 dp, so overflow scrolls
            // rather than growing the panel.
            events.take(10).forEach { event ->
                NetworkEventRow(event)
                Spacer(modifier = Modifier.height(6.dp))
            }
            
            // The placeholder appears only when the list is empty, so it never shows alongside
            // event rows.
            if (events.isEmpty()) {
                Text(
                    text = "No network activity yet...",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
        }
    }
}

@Composable
private fun NetworkStatsCard(stats: NetworkStats) {
    Column(
        modifier = Modifier
            .background(Color(0xFF1A1A1A), RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            StatItem("Total", stats.totalRequests.toString(), Color.White)
            Spacer(modifier = Modifier.width(16.dp))
            // The colour threshold is strictly greater than 50, so a ratio of exactly 50 shows
            // yellow. The value is printed as-is with a percent sign appended.
            StatItem("Cache Hit", "${stats.cacheHitRatio}%", 
                if (stats.cacheHitRatio > 50) Color.Green else Color.Yellow)
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The second row breaks the totals down into hits, misses and database updates, each
            // with a fixed colour.
            StatItem("Hits", stats.cacheHits.toString(), Color.Green)
            Spacer(modifier = Modifier.width(16.dp))
            StatItem("Misses", stats.cacheMisses.toString(), Color.Red)
            Spacer(modifier = Modifier.width(16.dp))
            StatItem("DB Updates", stats.databaseUpdates.toString(), Color.Cyan)
        }
    }
}

@Composable
private fun StatItem(label: String, value: String, color: Color) {
    Column {
        Text(
            text = label,
            color = Color.Gray,
            fontSize = 10.sp
        )
        // Values use a monospace font so digits of different counts line up across items.
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun NetworkEventRow(event: NetworkEvent) {
    // The timestamp column is fixed at 60 dp and the icon at 20 dp. The endpoint column has weight
    // 1, so it takes whatever width remains before the status dot.
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Timestamp
        Text(
            text = event.formattedTimestamp,
            color = Color.Gray,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(60.dp)
        )
        
        Spacer(modifier = Modifier.width(8.dp))
        
        // Type icon
        val typeIcon = when (event.type) {
            // Each known call type maps to its own icon. Any other type falls through to the
            // default symbol.
            ApiCallType.PLAYLIST_FETCH -> "\uD83D\uDCCB"
            ApiCallType.DEVICE_CHECK -> "\uD83D\uDCF1"
            ApiCallType.CACHE_HIT -> "\u2713"
            ApiCallType.CACHE_MISS -> "\u2193"
            ApiCallType.DB_UPDATE -> "\uD83D\uDCBE"
            ApiCallType.CONTENT_DOWNLOAD -> "\u2B07"
            ApiCallType.HEARTBEAT -> "\uD83D\uDC93"
            else -> "\u2022"
        }
        Text(
            text = typeIcon,
            fontSize = 12.sp,
            modifier = Modifier.width(20.dp)
        )
        
        // Endpoint
        Column(modifier = Modifier.weight(1f)) {
            // The endpoint is cut to a single line so a long URL does not push the row taller.
            Text(
                text = event.endpoint,
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1
            )
            // The detail line appears only if duration or size is positive. The separator is added
            // only when both are positive. For example, 120 ms with 2048 bytes gives "120ms", the
            // separator, then "2 KB", while 0 ms with 2048 bytes gives just "2 KB".
            if (event.durationMs > 0 || event.responseSize > 0) {
                Text(
                    text = buildString {
                        if (event.durationMs > 0) append("${event.durationMs}ms")
                        if (event.durationMs > 0 && event.responseSize > 0) append(" \u2022 ")
                        if (event.responseSize > 0) append(formatBytes(event.responseSize))
                    },
                    color = Color.Gray,
                    fontSize = 9.sp
                )
            }
        }
        
        // Status indicator
        val resultColor = when (event.result) {
            // This when has no else branch and its value is used, so the compiler requires every
            // ApiResult case to be listed. Adding a case therefore needs a branch here.
            ApiResult.SUCCESS -> Color.Green
            ApiResult.CACHED -> Color.Cyan
            ApiResult.ERROR -> Color.Red
            ApiResult.TIMEOUT -> Color.Yellow
        }
        Text(
            text = "\u25CF",
            color = resultColor,
            fontSize = 16.sp
        )
    }
}

/**
 * Integer division truncates toward zero: 1536 becomes "1 KB" and 1048575 becomes "1023 KB".
 * Anything from 1048576 up is shown in whole MB. Values below 1024, including negative ones, print
 * as plain bytes.
 */
private fun formatBytes(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "${bytes / (1024 * 1024)} MB"
    }
}
