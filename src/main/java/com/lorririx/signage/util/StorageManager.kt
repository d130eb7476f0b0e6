package com.lorririx.signage.util

import android.content.Context
import android.os.StatFs
import timber.log.Timber

/**
 * Utility for managing local storage and checking available space.
 */
class StorageManager(private val context: Context) {
    
    // Minimum free space required to operate (500 MB)
    private val minFreeSpaceBytes = 500L * 1024 * 1024
    
    /**
     * Checks if the device is running low on space.
     */
    fun isStorageLow(): Boolean {
        val freeSpace = getFreeSpaceBytes()
        // Only strictly below 500 MB counts as low, so exactly 500 MB passes.
        val isLow = freeSpace < minFreeSpaceBytes
        if (isLow) {
            Timber.w("Storage is LOW! Free: ${freeSpace / 1024 / 1024} MB")
        }
        return isLow
    }
    
    /**
     * Returns free space in the app's internal storage in bytes.
     */
    fun getFreeSpaceBytes(): Long {
        val path = context.filesDir
        val stat = StatFs(path.absolutePath)
        // Available blocks exclude blocks reserved from apps. Multiplying Long values gives bytes
        // without Int overflow.
        return stat.availableBlocksLong * stat.blockSizeLong
    }
}
