package com.lorririx.signage.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A buffered log line waiting for upload; serialised under the keys of RemoteLogEntry, without
 * the local id.
 */
@Serializable
@Entity(tableName = "logs")
data class LogEntity(
    @Transient @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @SerialName("device_id") val deviceId: String,
    val level: Int,
    val tag: String?,
    val message: String,
    @SerialName("stack_trace") val stackTrace: String?,
    val timestamp: String,
    @SerialName("app_version") val appVersion: String
)
