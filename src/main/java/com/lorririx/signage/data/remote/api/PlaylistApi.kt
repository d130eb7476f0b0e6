/*
 * Fetches a device's playlist through a Supabase RPC and records each call's timing, estimated
 * size and outcome with the shared traffic monitor. fetchPlaylist calls the RPC, decodes the rows,
 * logs a success entry and returns the list. On any exception it logs an error entry and rethrows,
 * so callers still see the failure.
 */
package com.lorririx.signage.data.remote.api

import com.lorririx.signage.data.remote.models.PlaylistItemDto
import com.lorririx.signage.util.ApiCallType
import com.lorririx.signage.util.ApiResult
import com.lorririx.signage.util.NetworkTrafficMonitor
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import timber.log.Timber

class PlaylistApi(private val supabase: SupabaseClient) {

    private val trafficMonitor = NetworkTrafficMonitor.getInstance()

    /**
     * Fetch playlist via Supabase RPC function
     * Calls: get_device_playlist_android(p_device_id)
     */
    suspend fun fetchPlaylist(deviceId: String): List<PlaylistItemDto> {
        // Read before the try so both the success and failure paths can compute a duration.
        val startTime = System.currentTimeMillis()
        try {
            val response = supabase.postgrest.rpc(
                function = "get_device_playlist_android",
                parameters = mapOf("p_device_id" to deviceId)
            )
            // Taken before decoding, so it measures the RPC round trip but not parsing.
            val duration = System.currentTimeMillis() - startTime

            // A decoding failure also lands in the catch block and is logged as an error.
            val playlist = response.decodeList<PlaylistItemDto>()

            // Estimate response size (average ~500 bytes per item)
            val estimatedSize = playlist.size * 500L

            // Size is an item-count estimate: 4 items log 2000 bytes, and an empty playlist logs
            // 0.
            trafficMonitor.logApiCall(
                endpoint = "get_device_playlist_android",
                type = ApiCallType.PLAYLIST_FETCH,
                durationMs = duration,
                responseSize = estimatedSize,
                result = ApiResult.SUCCESS
            )

            Timber.d("Fetched ${playlist.size} playlist items in ${duration}ms")
            return playlist
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            // Logs zero bytes because no response was decoded.
            trafficMonitor.logApiCall(
                endpoint = "playlist_items",
                type = ApiCallType.PLAYLIST_FETCH,
                durationMs = duration,
                responseSize = 0L,
                result = ApiResult.ERROR
            )
            // Rethrown unchanged after logging.
            throw e
        }
    }
}
