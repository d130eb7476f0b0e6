@file:JvmName("DeviceDtoKt")

package com.lorririx.signage.data.remote.models

import com.lorririx.signage.data.local.entities.DeviceEntity

/**
 * A missing or null isPaired from the server is stored as false, so the entity always holds a
 * definite pairing state.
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
