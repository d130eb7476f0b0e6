/*
 * Reads and writes the locally stored device row, which can be looked up by hardware id or watched
 * as a Flow that Room re-emits whenever the table changes.
 */
package com.lorririx.signage.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorririx.signage.data.local.entities.DeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    /**
     * With no ORDER BY, the row returned when there are several isn't fixed; an empty table emits
     * null.
     */
    @Query("SELECT * FROM devices LIMIT 1")
    fun observeCurrentDevice(): Flow<DeviceEntity?>

    @Query("SELECT * FROM devices WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getDeviceByHardwareId(deviceId: String): DeviceEntity?

    @Query("DELETE FROM devices")
    suspend fun clear()

    /**
     * A row with the same primary key id is overwritten rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: DeviceEntity)

    @Update
    suspend fun update(device: DeviceEntity)
}
