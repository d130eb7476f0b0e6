/*
 * Turns ConnectivityManager callbacks into a Flow of whether a connected network is available.
 * Each collector registers its own callback, and the callback is unregistered when that collector
 * stops.
 */
package com.lorririx.signage.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Follows the ConnectivityManager: emits the current state, then each change.
 */
class AndroidNetworkObserver(context: Context) : NetworkObserver {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The current state is sent before registering, so collectors get a value at once;
     * distinctUntilChanged drops repeats, so onAvailable for two networks yields a single true.
     */
    override val isConnected: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Losing one network doesn't mean being offline, since another may still be
                // active, so the active network is checked again.
                trySend(isActiveNetworkConnected())
            }
        }
        trySend(isActiveNetworkConnected())
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        // awaitClose keeps the flow open until the collector is cancelled, then unregisters the
        // callback.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    @Suppress("DEPRECATION")
    private fun isActiveNetworkConnected(): Boolean =
        connectivityManager.activeNetworkInfo?.isConnected == true
}
