/*
 * One log line held by InMemoryLogTree; level is the Timber priority.
 */
package com.lorririx.signage.util.logging

data class UiLogEntry(
    val timestamp: String,
    val level: Int,
    val tag: String?,
    val message: String
)
