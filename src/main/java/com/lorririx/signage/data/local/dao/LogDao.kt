/*
 * Buffers log lines for upload and hands them out in pages of at most 100, lowest id and so oldest
 * first; the ids of a sent page are then removed with deleteLogs.
 */
package com.lorririx.signage.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lorririx.signage.data.local.entities.LogEntity

@Dao
interface LogDao {
    @Insert
    suspend fun insert(log: LogEntity)

    /** A batch of the oldest buffered entries. */
    @Query("SELECT * FROM logs ORDER BY id LIMIT 100")
    suspend fun getBatchLogs(): List<LogEntity>

    @Query("DELETE FROM logs WHERE id IN (:ids)")
    suspend fun deleteLogs(ids: List<Long>)
}
