package com.lorririx.signage.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The registered device as last seen on the server; deviceId is this device's hardware id.
 */
@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val id: String,
    val createdAt: String?,
    val deviceId: String,
    val name: String?,
    val pairingCode: String?,
    val isPaired: Boolean,
    val lastSeen: String?,
    val registrationCode: String?,
    val clientId: String?,
    val playlistId: String?
)
