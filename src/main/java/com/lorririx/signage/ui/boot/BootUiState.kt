/*
 * Screen states for device boot: loading, a code to display, paired with its device ID, or an
 * error.
 */
package com.lorririx.signage.ui.boot

sealed class BootUiState {
    data object Loading : BootUiState()
    data class ShowingRegistrationCode(val code: String) : BootUiState()
    data class ShowingPairingCode(val code: String) : BootUiState()
    data class Paired(val deviceId: String) : BootUiState()
    data class Error(val message: String) : BootUiState()
}
