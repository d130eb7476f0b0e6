package com.lorririx.signage

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorririx.signage.ui.boot.BootUiState
import com.lorririx.signage.ui.boot.BootViewModel
import com.lorririx.signage.ui.player.PlayerViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/**
 * Starts the app in its host here: Robolectric creates the real Application and MainActivity,
 * which talk to the back end that supabase.properties names, and this prints what the screen shows
 * each time it changes, for -Dseconds (default 120). Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<SignageApplication>()
        // registerStats takes an Int block count. At 4096 bytes a block, the cap stops at about 8
        // TiB.
        val freeBlocks = (app.filesDir.usableSpace / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(app.filesDir, freeBlocks, freeBlocks, freeBlocks)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // A value in seconds: the default 120 runs for 120,000 ms.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "120").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // Advancing the looper by 100 ms per 100 ms slept keeps its clock close to wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            var screen = screenText(activity).joinToString(" | ")
            // The player's view model is read only once boot reports Paired.
            if (activity.getViewModel<BootViewModel>().uiState.value is BootUiState.Paired) {
                val player = activity.getViewModel<PlayerViewModel>().uiState.value
                screen = "playing ${player.currentItem?.url ?: "nothing"} $screen"
            }
            // Prints a line only when the text differs from the last one printed.
            if (screen != shown) println("[screen] $screen")
            shown = screen
        }
        controller.pause().stop().destroy()
    }
}
