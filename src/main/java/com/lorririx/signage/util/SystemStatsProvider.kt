package com.lorririx.signage.util

import java.io.File
import java.io.RandomAccessFile

/**
 * Helper to fetch system stats on Linux devices.
 * Parses /proc/ and /sys/ files directly.
 */
object SystemStatsProvider {
    
    /**
     * Get CPU Usage (Load Average 1 min).
     * Format: "Load: 0.55"
     */
    fun getCpuUsage(): String {
        return try {
            // The first field is the 1-minute run-queue load average, not a percentage. Any read
            // or parse failure yields "CPU: N/A".
            RandomAccessFile("/proc/loadavg", "r").use { reader ->
                val line = reader.readLine()
                // "0.55 0.62 0.59 1/245 12345"
                val load = line.split(" ")[0]
                "Load: $load"
            }
        } catch (e: Exception) {
            "CPU: N/A"
        }
    }
    
    /**
     * Get temperature (Thermal Zone).
     * Finds first valid temperature sensor.
     * Format: "48°C"
     */
    fun getTemperature(): String {
        val zones = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp"
        )
        
        for (path in zones) {
            try {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    val tempStr = file.readText().trim()
                    // Non-numeric content falls through to the next path, as does an unreadable
                    // file.
                    val temp = tempStr.toLongOrNull()
                    if (temp != null) {
                        // Values above 1000 are treated as millidegrees (e.g. 48000 = 48C)
                        val finalTemp = if (temp > 1000) temp / 1000 else temp
                        return "${finalTemp}°C"
                    }
                }
            } catch (e: Exception) {
                // Ignore and try next
            }
        }
        return "Temp: N/A"
    }

    /**
     * Get RAM Usage (Used / Total).
     * Format: "512MB / 2048MB"
     */
    fun getMemoryUsage(): String {
        return try {
            RandomAccessFile("/proc/meminfo", "r").use { reader ->
                // MemTotal:        2043280 kB
                // MemFree:          100000 kB
                // MemAvailable:    1000000 kB
                val memTotalLine = reader.readLine()
                // Assumes the first three lines are MemTotal, MemFree and MemAvailable in that
                // order. The third line is checked by name because it may not be MemAvailable.
                val memFreeLine = reader.readLine()
                val memAvailableLine = reader.readLine()
                
                val total = parseKb(memTotalLine)
                
                // Prefer MemAvailable, fall back to MemFree
                val available = if (memAvailableLine != null && memAvailableLine.contains("Available")) {
                    parseKb(memAvailableLine)
                } else {
                    parseKb(memFreeLine)
                }
                
                // Both values are already in MB. For example, 1995 minus 976 gives 1019MB used.
                val used = total - available
                
                "${used}MB / ${total}MB"
            }
        } catch (e: Exception) {
            "Mem: N/A"
        }
    }
    
    // Extracts the kB value from a /proc/meminfo line and returns it in MB
    private fun parseKb(line: String?): Long {
        // A missing line counts as zero.
        if (line == null) return 0
        // Keeps only the digits, so "MemTotal: 2043280 kB" becomes 2043280 kB, then 1995 MB.
        val digits = line.filter { it.isDigit() }
        return digits.toLongOrNull()?.let { it / 1024 } ?: 0
    }
}
