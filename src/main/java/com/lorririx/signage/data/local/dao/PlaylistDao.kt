/*
 * Stores the playlist the player runs from. getActivePlaylist is a Room Flow of the active items
 * in displayOrder that emits again whenever the table changes, and updatePlaylist replaces the
 * whole list.
 */
package com.lorririx.signage.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.lorririx.signage.data.local.entities.PlaylistItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlaylistDao {
    @Query("SELECT * FROM playlist_items WHERE isActive = 1 ORDER BY displayOrder")
    abstract fun getActivePlaylist(): Flow<List<PlaylistItemEntity>>

    @Query("SELECT * FROM playlist_items")
    abstract suspend fun getAllPlaylistItems(): List<PlaylistItemEntity>

    /** Replaces the stored playlist with the given one in one transaction. */
    @Transaction
    open suspend fun updatePlaylist(items: List<PlaylistItemEntity>) {
        // Clear and insert share one transaction, so an observer never sees the empty table in
        // between; if insertAll throws, for example on two items with the same id, the old list
        // stays.
        clear()
        insertAll(items)
    }

    @Query("UPDATE playlist_items SET cachedFilePath = :path WHERE id = :id")
    abstract suspend fun updateCachedPath(id: String, path: String)

    @Query("DELETE FROM playlist_items")
    abstract suspend fun clear()

    @Insert
    protected abstract suspend fun insertAll(items: List<PlaylistItemEntity>)
}
