package com.lorririx.signage.util

import android.content.Context
import java.util.UUID

/**
 * This device's hardware id: made once and kept in the app's preferences, so it stays the same
 * across starts.
 */
object DeviceIdGenerator {
    private const val PREFS = "device_id"
    private const val KEY = "hardware_id"

    /**
     * Synchronized, so two first calls can't each create and store a different id.
     */
    @Synchronized
    fun generateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            // apply writes to disk asynchronously, but later reads in this process already see the
            // new value.
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
