/*
 * Exposes connectivity as a stream of Boolean values for observers to collect.
 */
package com.lorririx.signage.util

import kotlinx.coroutines.flow.Flow

interface NetworkObserver {
    val isConnected: Flow<Boolean>
}
