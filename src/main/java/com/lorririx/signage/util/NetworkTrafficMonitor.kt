package com.lorririx.signage.util

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Network Traffic Monitor - Singleton for tracking all API calls and background updates.
 * Provides real-time visibility into network activity.
 */
class NetworkTrafficMonitor private constructor() {
    
    companion object {
        @Volatile
        private var INSTANCE: NetworkTrafficMonitor? = null
        
        fun getInstance(): NetworkTrafficMonitor {
            // Double-checked locking. The volatile field makes an instance written inside the lock
            // visible to threads that read it without locking.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkTrafficMonitor().also { INSTANCE = it }
            }
        }
    }
    
    // Network events log (rolling list of recent events)
    private val _networkEvents = MutableStateFlow<List<NetworkEvent>>(emptyList())
    val networkEvents: StateFlow<List<NetworkEvent>> = _networkEvents.asStateFlow()
    
    // Statistics
    private val _stats = MutableStateFlow(NetworkStats())
    val stats: StateFlow<NetworkStats> = _stats.asStateFlow()
    
    // Counters
    private val totalRequests = AtomicInteger(0)
    private val cacheHits = AtomicInteger(0)
    private val cacheMisses = AtomicInteger(0)
    private val dbUpdates = AtomicInteger(0)
    
    // Maximum events to keep in memory
    private val maxEventsInMemory = 50
    
    /**
     * Log an API call event.
     */
    fun logApiCall(
        endpoint: String,
        type: ApiCallType,
        durationMs: Long = 0,
        responseSize: Long = 0,
        result: ApiResult = ApiResult.SUCCESS
    ) {
        val event = NetworkEvent(
            timestamp = System.currentTimeMillis(),
            endpoint = endpoint,
            type = type,
            durationMs = durationMs,
            responseSize = responseSize,
            result = result
        )
        
        addEvent(event)
        totalRequests.incrementAndGet()
        updateStats()
        
        Timber.d("\uD83D\uDCE1 API Call: ${type.name} -> $endpoint | ${durationMs}ms | ${formatBytes(responseSize)}")
    }
    
    /**
     * Log a cache hit (data returned from local cache).
     */
    fun logCacheHit(endpoint: String) {
        // The hit is counted before logging, so the stats published from logApiCall already
        // include it.
        cacheHits.incrementAndGet()
        logApiCall(endpoint, ApiCallType.CACHE_HIT, 0, 0, ApiResult.CACHED)
        updateStats()
    }
    
    /**
     * Log a cache miss (data fetched from network).
     */
    fun logCacheMiss(endpoint: String) {
        // The miss is counted before logging, so the stats published from logApiCall already
        // include it.
        cacheMisses.incrementAndGet()
        logApiCall(endpoint, ApiCallType.CACHE_MISS, 0, 0, ApiResult.SUCCESS)
        updateStats()
    }
    
    /**
     * Log a database update event.
     */
    fun logDatabaseUpdate(reason: String) {
        dbUpdates.incrementAndGet()
        logApiCall("Local DB", ApiCallType.DB_UPDATE, 0, 0, ApiResult.SUCCESS)
        Timber.i("\uD83D\uDCBE Database Updated: $reason")
        updateStats()
    }
    
    /**
     * Add event to the rolling list.
     */
    @Synchronized
    private fun addEvent(event: NetworkEvent) {
        // Works on a copy, so a list already published to collectors is never mutated.
        val currentEvents = _networkEvents.value.toMutableList()
        // The list is kept newest first. Events arrive one at a time, so dropping one tail element
        // keeps at most 50 and removes the oldest.
        currentEvents.add(0, event) // Add to beginning
        
        // Keep only the last N events
        if (currentEvents.size > maxEventsInMemory) {
            currentEvents.removeAt(currentEvents.size - 1)
        }
        
        _networkEvents.value = currentEvents
    }
    
    /**
     * Update statistics based on current counters.
     */
    @Synchronized
    private fun updateStats() {
        // Only logApiCall counts a request; this publishes the counters as they are. The ratio is
        // hits over this total, truncated, so 3 hits of 7 gives 42.
        val total = totalRequests.get()
        val hits = cacheHits.get()
        val misses = cacheMisses.get()
        val updates = dbUpdates.get()
        
        _stats.value = NetworkStats(
            totalRequests = total,
            cacheHits = hits,
            cacheMisses = misses,
            databaseUpdates = updates,
            cacheHitRatio = if (total > 0) ((hits.toFloat() / total) * 100).toInt() else 0
        )
    }
    
    /**
     * Clear all events and reset counters.
     */
    fun reset() {
        _networkEvents.value = emptyList()
        totalRequests.set(0)
        cacheHits.set(0)
        cacheMisses.set(0)
        dbUpdates.set(0)
        // Publishes a fresh stats snapshot after the counters are cleared.
        updateStats()
        Timber.i("Network traffic monitor reset")
    }
    
    /**
     * Format bytes to human-readable string.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            // Integer division truncates, so 1536 bytes shows "1 KB".
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "${bytes / (1024 * 1024)} MB"
        }
    }
}
