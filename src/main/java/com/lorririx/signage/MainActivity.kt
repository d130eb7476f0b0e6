/*
 * Hosts the whole UI in one Compose tree that follows BootViewModel's state and swaps the boot
 * screen for the player screen once that state is Paired. The player screen starts PlayerViewModel
 * and MediaPlaybackService for the device id. It puts ExoPlayer's video on a SurfaceView and
 * stacks an image layer, a low-storage warning and the chosen overlay on top. Images are read
 * through the shared media cache on the IO dispatcher, and a failed read hands control back to
 * PlayerViewModel to skip the item. The menu key changes the overlay, but only while the device is
 * paired.
 */
package com.lorririx.signage

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import com.lorririx.signage.player.CacheProvider
import com.lorririx.signage.service.MediaPlaybackService
import com.lorririx.signage.ui.boot.BootUiState
import com.lorririx.signage.ui.boot.BootViewModel
import com.lorririx.signage.ui.components.DiagnosticsOverlay
import com.lorririx.signage.ui.components.NetworkTrafficOverlay
import com.lorririx.signage.ui.player.OverlayMode
import com.lorririx.signage.ui.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.io.IOException

/**
 * The boot screen until the device is paired, then the player screen.
 */
class MainActivity : ComponentActivity() {

    /**
     * Both view models are scoped to this activity, so they survive a configuration change; the
     * tests fetch the same instances with getViewModel.
     */
    private val bootViewModel: BootViewModel by viewModel()
    private val playerViewModel: PlayerViewModel by viewModel()
    /**
     * Supplies the SimpleCache that readImage reads from.
     */
    private val cacheProvider: CacheProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown, so the screen doesn't dim
        // between items.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Recomposes the tree on each new boot state; only the Paired state carries the device
            // id the player needs.
            val state by bootViewModel.uiState.collectAsState()
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // Binding to a val lets the Paired branch read deviceId through a smart cast;
                // every other state goes to BootScreen.
                when (val boot = state) {
                    is BootUiState.Paired -> PlayerScreen(boot.deviceId)
                    else -> BootScreen(boot)
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the menu key is taken, and only once paired; returning true consumes it, while any
        // other key, or the menu key before pairing, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && bootViewModel.uiState.value is BootUiState.Paired) {
            playerViewModel.cycleOverlay()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Composable
    private fun BootScreen(state: BootUiState) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Paired never reaches this when because onCreate routes it to PlayerScreen; any state
            // other than the two code states and Error falls through to the loading text.
            when (state) {
                is BootUiState.ShowingRegistrationCode -> Code("Código de registro", state.code)
                is BootUiState.ShowingPairingCode -> Code("Código de pareamento", state.code)
                is BootUiState.Error -> {
                    Text(state.message, color = Color.White)
                    // Retry goes back to BootViewModel, and the screen changes only when that view
                    // model's state does.
                    Button(onClick = bootViewModel::retry) { Text("Tentar novamente") }
                }
                else -> Text("Carregando...", color = Color.White)
            }
        }
    }

    @Composable
    private fun Code(label: String, code: String) {
        // The label and the large code stack because the caller places both texts inside its
        // Column.
        Text(label, color = Color.LightGray, fontSize = 24.sp)
        Text(code, color = Color.White, fontSize = 64.sp)
    }

    @Composable
    private fun PlayerScreen(deviceId: String) {
        val state by playerViewModel.uiState.collectAsState()
        // Keyed by deviceId, this block runs when PlayerScreen enters composition and again only
        // if the id changes; start ignores repeat calls, so a rerun after recreation doesn't
        // double the playback loops.
        LaunchedEffect(deviceId) {
            playerViewModel.start(deviceId)
            val service = Intent(this@MainActivity, MediaPlaybackService::class.java)
            // ContextCompat uses startForegroundService where the platform requires it; the tests
            // watch for this start to know that the player screen is up.
            ContextCompat.startForegroundService(this@MainActivity, service)
        }
        // Children of the Box draw in order, so the video surface sits at the bottom and the image
        // layer, storage warning and overlay cover it.
        Box(Modifier.fillMaxSize()) {
            // The factory runs once per AndroidView, so the SurfaceView is created and handed to
            // the player once, not on each recomposition.
            AndroidView(
                factory = { SurfaceView(it).also(playerViewModel.player::setVideoSurfaceView) },
                modifier = Modifier.fillMaxSize()
            )
            // Copied to a local so the null check can smart-cast, which a field reached through
            // the delegated state can't.
            val imageUri = state.currentImageUri
            // The image layer is drawn only while PlayerViewModel marks the current item as an
            // image; a video item leaves the surface uncovered.
            if (state.showImageLayer && imageUri != null) ImageLayer(imageUri)
            if (state.isStorageLow) {
                Text("Armazenamento baixo", color = Color.Red, modifier = Modifier.align(Alignment.BottomStart))
            }
            val overlay = Modifier.align(Alignment.TopEnd)
            // NONE draws nothing; each press of the menu key moves through the modes in enum
            // order.
            when (state.overlayMode) {
                OverlayMode.NONE -> Unit
                // Every figure comes from PlayerViewModel's state, which refreshFigures rewrites
                // about once a second; an item with no URL shows an empty string.
                OverlayMode.DIAGNOSTICS -> DiagnosticsOverlay(
                    videoUrl = state.currentItem?.url.orEmpty(),
                    mediaType = state.mediaType,
                    isCached = state.isCached,
                    bufferPercentage = state.bufferPercentage,
                    resolution = state.resolution,
                    playbackPosition = state.playbackPosition,
                    duration = state.duration,
                    videoCodec = state.videoCodec,
                    audioCodec = state.audioCodec,
                    videoDecoderName = state.videoDecoderName,
                    audioDecoderName = state.audioDecoderName,
                    isHardwareDecoding = state.isHardwareDecoding,
                    bitrate = state.bitrate,
                    fps = state.fps,
                    cpuUsage = state.cpuUsage,
                    temperature = state.temperature,
                    memoryUsage = state.memoryUsage,
                    modifier = overlay
                )
                OverlayMode.NETWORK_TRAFFIC -> NetworkTrafficOverlay(overlay)
                OverlayMode.LOGS -> {
                    // Logs are collected only while this branch is composed, that is, while the
                    // logs overlay is shown.
                    val logs by playerViewModel.logs.collectAsState()
                    Column(overlay.background(Color.Black.copy(alpha = 0.8f)).padding(16.dp)) {
                        // At most the last 20 entries are listed; a shorter list is shown whole.
                        logs.takeLast(20).forEach {
                            Text("${it.timestamp} ${it.tag.orEmpty()} ${it.message}", color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    /** Shows an image read through the media cache that ContentPreloader fills. */
    @Composable
    private fun ImageLayer(url: String) {
        // produceState starts at null and relaunches when url changes; its value is remembered
        // across urls, so a new image replaces the old one only once it has loaded, and a failed
        // read sets it to null.
        val image by produceState<ImageBitmap?>(null, url) {
            value = try {
                // The whole file is read and decoded here, so it runs on the IO dispatcher and
                // keeps that work off the main thread.
                withContext(Dispatchers.IO) { readImage(url) }
            } catch (e: IOException) {
                Timber.e(e, "Image failed: $url")
                playerViewModel.onItemError()
                null
            }
        }
        // A null bitmap, while loading or after a failure, draws nothing and leaves the layers
        // below visible.
        image?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize()) }
    }

    private fun readImage(url: String): ImageBitmap {
        // Each call builds its own data source that reads from cacheProvider.simpleCache with an
        // HTTP source upstream; cross-protocol redirects let an http URL follow a redirect to
        // https.
        val source = CacheDataSource.Factory()
            .setCache(cacheProvider.simpleCache)
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
            .createDataSource()
        val bytes = try {
            // open may already throw, so both open and read sit inside the try, and the source is
            // closed in every case.
            source.open(DataSpec(Uri.parse(url)))
            // The whole file is loaded into one byte array, so memory use grows with the image
            // size.
            DataSourceUtil.readToEnd(source)
        } finally {
            source.close()
        }
        // decodeByteArray returns null for bytes it can't decode; turning that into an IOException
        // sends the item down ImageLayer's skip path.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not an image: $url")
        return bitmap.asImageBitmap()
    }
}
