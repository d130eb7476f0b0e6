/*
 * Serializable log record whose snake_case property names become the serialized field names.
 */
package com.lorririx.signage.util.logging

import kotlinx.serialization.Serializable

@Serializable
data class RemoteLogEntry(
    val device_id: String,
    val level: Int,
    val tag: String?,
    val message: String,
    val stack_trace: String?,
    val timestamp: String,
    val app_version: String
)
