/*
 * Writes warning-and-above Timber calls to a local table through LogDao on a background coroutine,
 * tagging each with device id, app version, an ISO-8601 UTC time and any stack trace.
 */
package com.lorririx.signage.util.logging

import android.util.Log
import com.lorririx.signage.data.local.dao.LogDao
import com.lorririx.signage.data.local.entities.LogEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import java.time.Instant

class SupabaseLogTree(
    private val deviceId: String,
    private val appVersion: String,
    private val logDao: LogDao
) : Timber.Tree() {

    /**
     * SupervisorJob keeps one failed insert from cancelling the scope, so later calls still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Filter: only WARN and above are buffered
        if (priority < Log.WARN) {
            return
        }

        scope.launch {
            try {
                val logEntity = LogEntity(
                    deviceId = deviceId,
                    level = priority,
                    tag = tag,
                    message = message,
                    stackTrace = t?.stackTraceToString(),
                    timestamp = Instant.now().toString(),
                    appVersion = appVersion
                )
                logDao.insert(logEntity)
            } catch (e: Exception) {
                // Fallback to system logs if DAO insertion fails
                Log.e("SupabaseLogTree", "Failed to buffer log: ${e.message}")
            }
        }
    }
}
