/*
 * Keeps recent log lines as observable state: each Timber call is stamped with the local time of
 * day and appended to a StateFlow capped at the newest 100 entries.
 */
package com.lorririx.signage.util.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InMemoryLogTree : Timber.Tree() {
    private val _logs = MutableStateFlow<List<UiLogEntry>>(emptyList())
    val logs: StateFlow<List<UiLogEntry>> = _logs.asStateFlow()

    private val MAX_LOGS = 100 // Keep only the last 100 logs
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // SimpleDateFormat is not thread-safe and log can run on several threads, so formatting
        // locks the shared instance.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val entry = UiLogEntry(
            timestamp = timestamp,
            level = priority,
            tag = tag,
            message = message
        )

        // update retries its lambda on concurrent change, so no append is lost; 101 entries trim
        // to entries 2 to 101.
        _logs.update { currentLogs ->
            val newLogs = currentLogs + entry
            if (newLogs.size > MAX_LOGS) {
                newLogs.takeLast(MAX_LOGS)
            } else {
                newLogs
            }
        }
    }
}
