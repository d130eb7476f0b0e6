/*
 * Models a device record as received in JSON, with @SerialName mapping the snake_case keys, and
 * converts it into the local DeviceEntity. After decoding, toEntity copies every field across
 * unchanged except the pairing flag.
 */
package com.lorririx.signage.data.remote.models

import com.lorririx.signage.data.local.entities.DeviceEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON. Under default Json settings, the nullable
 * ones without defaults (name, pairingCode, lastSeen, registrationCode) must still appear, even if
 * only as null.
 */
@Serializable
data class DeviceDto(
    val id: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("device_id") val deviceId: String,
    val name: String?,
    @SerialName("pairing_code") val pairingCode: String?,
    @SerialName("is_paired") val isPaired: Boolean? = false,
    @SerialName("last_seen") val lastSeen: String?,
    @SerialName("registration_code") val registrationCode: String?,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("playlist_id") val playlistId: String? = null,
)

/**
 * A missing is_paired decodes to false, but an explicit null stays null. The elvis maps it to
 * false, so "is_paired": null is stored as unpaired.
 */
fun DeviceDto.toEntity(): DeviceEntity =
    DeviceEntity(
        id = id,
        createdAt = createdAt,
        deviceId = deviceId,
        name = name,
        pairingCode = pairingCode,
        isPaired = isPaired ?: false,
        lastSeen = lastSeen,
        registrationCode = registrationCode,
        clientId = clientId,
        playlistId = playlistId,
    )
