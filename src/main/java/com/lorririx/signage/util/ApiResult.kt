/*
 * Outcome recorded for a network event; DeviceRepositoryTest expects ERROR after a failed playlist
 * fetch.
 */
package com.lorririx.signage.util

enum class ApiResult {
    SUCCESS,
    CACHED,
    ERROR,
    TIMEOUT
}
