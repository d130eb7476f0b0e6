/*
 * Wire shape of one playlist row from the server, mapping its snake_case columns to properties;
 * every field except id, url and media_type has a default, so a missing key decodes to null.
 */
package com.lorririx.signage.data.remote.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistItemDto(
    val id: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("playlist_id") val playlistId: String? = null,
    val url: String,
    @SerialName("media_type") val mediaType: String,
    val duration: Int? = null,
    @SerialName("display_order") val displayOrder: Int? = null,
    @SerialName("is_active") val isActive: Boolean? = null,
    val name: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("checksum_md5") val checksumMd5: String? = null
)
