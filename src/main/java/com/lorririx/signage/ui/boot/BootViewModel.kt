/*
 * Resolves this device's registration status through DeviceRepository and publishes it as
 * BootUiState. Initialization runs at construction and on retry. It fetches or creates the device
 * record for a hardware ID and maps it to a state. On success it polls every five seconds until
 * the device is paired, and pairing starts PlaylistSyncWorker before Paired is published.
 */
package com.lorririx.signage.ui.boot

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorririx.signage.data.local.entities.DeviceEntity
import com.lorririx.signage.data.repository.DeviceRepository
import com.lorririx.signage.service.PlaylistSyncWorker
import com.lorririx.signage.util.DeviceIdGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class BootViewModel(
    application: Application,
    private val deviceRepository: DeviceRepository
) : AndroidViewModel(application) {

    /**
     * Starts in Loading so observers have a value before the first fetch completes; only this
     * class writes it.
     */
    private val _uiState = MutableStateFlow<BootUiState>(BootUiState.Loading)
    val uiState: StateFlow<BootUiState> = _uiState.asStateFlow()

    // Hardware ID, generated on first use
    private val hardwareId: String by lazy {
        // Computed once on first access and then reused, so the first fetch and every poll send
        // the same ID.
        DeviceIdGenerator.generateDeviceId(application)
    }

    init {
        initializeDevice()
    }

    fun retry() {
        initializeDevice()
    }

    private fun initializeDevice() {
        viewModelScope.launch {
            try {
                _uiState.value = BootUiState.Loading
                
                Timber.d("Initializing device with Hardware ID: $hardwareId")
                
                // A failure Result shows an error and starts no polling, so the screen stays on
                // Error until retry is called.
                deviceRepository.getOrCreateDevice(hardwareId).fold(
                    onSuccess = { device ->
                        determineState(device)
                        // Start polling for status changes (e.g., when CMS pairs it)
                        startPollingForStatus()
                    },
                    onFailure = { error ->
                        Timber.e(error, "Error initializing device")
                        _uiState.value = BootUiState.Error("Erro de conexão: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                Timber.e(e, "Unexpected error in initializeDevice")
                _uiState.value = BootUiState.Error("Erro inesperado: ${e.message}")
            }
        }
    }

    /**
     * Branch order sets the priority: a paired device goes to Paired even if it still carries
     * codes, and a pairing code wins over a registration code. For example, isPaired false,
     * pairingCode null and registrationCode set gives ShowingRegistrationCode.
     */
    private fun determineState(device: DeviceEntity) {
        when {
            device.isPaired -> {
                Timber.i("Device verified as PAIRED. Transitioning to player.")
                // Device is paired, start the playlist sync
                PlaylistSyncWorker.start(getApplication())
                _uiState.value = BootUiState.Paired(device.deviceId)
            }
            !device.pairingCode.isNullOrBlank() -> {
                Timber.i("Device is REGISTERED. Showing Paring Code.")
                _uiState.value = BootUiState.ShowingPairingCode(device.pairingCode)
            }
            !device.registrationCode.isNullOrBlank() -> {
                Timber.i("Device is NEW. Showing Registration Code.")
                _uiState.value = BootUiState.ShowingRegistrationCode(device.registrationCode)
            }
            else -> {
                Timber.e("Device state invalid: Not paired, no pairing code, no registration code.")
                _uiState.value = BootUiState.Error("Estado do dispositivo inválido. Contacte o suporte.")
            }
        }
    }

    private fun startPollingForStatus() {
        viewModelScope.launch {
            // Poll status every 5 seconds until paired
            while (true) {
                // The delay comes before the fetch, so the first poll happens five seconds after
                // the initial state was shown.
                delay(5000)
                try {
                    // Only successes are handled; a failed Result is dropped and the loop tries
                    // again after the next delay.
                    deviceRepository.getOrCreateDevice(hardwareId).onSuccess { device ->
                        if (_uiState.value !is BootUiState.Paired) {
                            determineState(device)
                            if (device.isPaired) {
                                Timber.i("Device just paired. Stopping boot polling loop.")
                                // The labelled return leaves the whole launched coroutine and so
                                // ends the loop, which works because onSuccess is inline.
                                return@launch
                            }
                        } else {
                            // Already paired, stop polling
                            Timber.i("Device paired. Stopping boot polling loop.")
                            return@launch
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions are only logged as warnings and do not stop the loop.
                    Timber.w(e, "Status poll failed")
                }
            }
        }
    }
}
