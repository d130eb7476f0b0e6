/*
 * Kinds of operation a network event can be tagged with, from playlist fetches and heartbeats to
 * cache hits and misses.
 */
package com.lorririx.signage.util

enum class ApiCallType {
    PLAYLIST_FETCH,
    DEVICE_CHECK,
    CACHE_HIT,
    CACHE_MISS,
    DB_UPDATE,
    CONTENT_DOWNLOAD,
    HEARTBEAT
}
