/*
 * Room database with tables for the registered device, the playlist items and buffered log lines,
 * exposing one DAO for each. Room checks the schema against version 1, so any change to an entity
 * needs a new version number.
 */
package com.lorririx.signage.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lorririx.signage.data.local.dao.DeviceDao
import com.lorririx.signage.data.local.dao.LogDao
import com.lorririx.signage.data.local.dao.PlaylistDao
import com.lorririx.signage.data.local.entities.DeviceEntity
import com.lorririx.signage.data.local.entities.LogEntity
import com.lorririx.signage.data.local.entities.PlaylistItemEntity

@Database(
    entities = [DeviceEntity::class, PlaylistItemEntity::class, LogEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun logDao(): LogDao
}
