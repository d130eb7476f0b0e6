package com.lorririx.signage.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One item of the device's playlist; cachedFilePath is set once its bytes are in the media cache.
 */
@Entity(tableName = "playlist_items")
data class PlaylistItemEntity(
    @PrimaryKey val id: String,
    val createdAt: String?,
    val playlistId: String?,
    val url: String,
    val mediaType: String,
    val duration: Int?,
    val displayOrder: Int,
    val isActive: Boolean,
    val name: String?,
    val updatedAt: String?,
    val checksumMd5: String?,
    val cachedFilePath: String?
)
