/*
 * Renders a read-only diagnostics panel from values the caller has already formatted as strings,
 * flags and integers. The panel is one Column in four sections: media, decoder, format and system.
 * Each section starts with SectionHeader, followed by DiagnosticRow entries or inline label/value
 * Rows. Colours encode health: getCpuColor and getTempColor parse the CPU and temperature strings
 * back into numbers to pick red, yellow or green, and buffer and decoder colours come from their
 * own inputs. Nothing is stored, so each recomposition redraws the panel from the current
 * arguments.
 */
package com.lorririx.signage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Diagnostics Overlay - Shows streaming and hardware decoder info.
 */
@Composable
fun DiagnosticsOverlay(
    videoUrl: String,
    mediaType: String,
    isCached: Boolean,
    bufferPercentage: Int,
    resolution: String,
    playbackPosition: String,
    duration: String,
    videoCodec: String,
    audioCodec: String,
    videoDecoderName: String,
    audioDecoderName: String,
    isHardwareDecoding: Boolean,
    bitrate: String,
    fps: String,
    cpuUsage: String,
    temperature: String,
    memoryUsage: String,
    modifier: Modifier = Modifier
) {
    // The background is applied before padding so the translucent fill also covers the 16dp inset.
    // Only the bottom-start corner is rounded, and the 350dp minimum width stops short values from
    // shrinking the panel.
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(topStart = 0.dp, bottomStart = 12.dp, topEnd = 0.dp, bottomEnd = 0.dp))
            .padding(16.dp)
            .widthIn(min = 350.dp)
    ) {
        Text(
            text = "Diagnostics",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(12.dp))

        // Media Info
        SectionHeader("Media")
        // Only the type gets a fallback for blank text; every other value is shown exactly as
        // passed in.
        DiagnosticRow("Type", if (mediaType.isBlank()) "N/A" else mediaType)
        Spacer(Modifier.height(4.dp))
        // Built inline rather than with DiagnosticRow so the label and value sit side by side,
        // with the value's text and colour both chosen by isCached.
        Row {
            Text(
                "Status",
                color = Color.Gray,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (isCached) "✓ Cached" else "↓ Streaming",
                color = if (isCached) Color.Green else Color.Yellow,
                fontSize = 12.sp,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
            )
        }
        Spacer(Modifier.height(4.dp))
        // Shows the last path segment, cut to 30 characters. For example, "a/b/intro.mp4" becomes
        // "intro.mp4", and a string with no "/" is shown whole, up to 30 characters.
        DiagnosticRow("File", videoUrl.substringAfterLast("/").take(30))
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Position", "$playbackPosition / $duration")

        Spacer(Modifier.height(12.dp))

        // Decoder Info
        SectionHeader("Decoder")
        Row {
            Text(
                "Mode",
                color = Color.Gray,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (isHardwareDecoding) "HARDWARE" else "SOFTWARE",
                color = if (isHardwareDecoding) Color(0xFF00FF00) else Color.Red,
                fontSize = 13.sp,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            )
        }
        Spacer(Modifier.height(4.dp))
        // Keeps only the text after the last dot, so "x.y.Name" shows as "Name". The colour
        // repeats the hardware/software flag.
        DiagnosticRow("Video Dec", videoDecoderName.substringAfterLast("."), if (isHardwareDecoding) Color.Green else Color.Red)
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Audio Dec", audioDecoderName.substringAfterLast("."))

        Spacer(Modifier.height(12.dp))

        // Format Info
        SectionHeader("Format")
        DiagnosticRow("Video", videoCodec)
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Audio", audioCodec)
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Resolution", resolution)
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Bitrate", bitrate)
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("FPS", fps)
        Spacer(Modifier.height(4.dp))
        // Above 80 is green, 51 to 80 is yellow, and 50 or below is red, so exactly 80 shows
        // yellow.
        DiagnosticRow("Buffer", "$bufferPercentage%",
            if (bufferPercentage > 80) Color.Green else if (bufferPercentage > 50) Color.Yellow else Color.Red
        )

        Spacer(Modifier.height(12.dp))

        // System Info
        SectionHeader("System")
        DiagnosticRow("CPU", cpuUsage, getCpuColor(cpuUsage))
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Temp", temperature, getTempColor(temperature))
        Spacer(Modifier.height(4.dp))
        DiagnosticRow("Memory", memoryUsage)
    }
}

/**
 * Uppercases the title and adds its own 6dp gap below, so callers add no spacer between a header
 * and its first row.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        color = Color(0xFF00BFFF),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * Stacks the grey label above a monospace value. The value is green unless the caller passes
 * another colour.
 */
@Composable
private fun DiagnosticRow(label: String, value: String, valueColor: Color = Color.Green) {
    Column {
        Text(
            label,
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            value,
            color = valueColor,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
        )
    }
}

private fun getCpuColor(cpuUsage: String): Color {
    // Removes "%" and parses an integer: "85%" gives 85, which is red. Text that does not parse,
    // such as "12.5%", counts as 0 and shows green.
    val percentage = cpuUsage.replace("%", "").toIntOrNull() ?: 0
    return when {
        percentage > 80 -> Color.Red
        percentage > 50 -> Color.Yellow
        else -> Color.Green
    }
}

private fun getTempColor(temperature: String): Color {
    // Removes "°C" and parses an integer: "62°C" gives 62, which is yellow. Above 70 is red, and
    // decimal or unparseable text counts as 0 and shows green.
    val temp = temperature.replace("°C", "").toIntOrNull() ?: 0
    return when {
        temp > 70 -> Color.Red
        temp > 55 -> Color.Yellow
        else -> Color.Green
    }
}
