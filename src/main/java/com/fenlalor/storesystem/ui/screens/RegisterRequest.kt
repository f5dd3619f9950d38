/*
 * Builds a registration call from the form's state holders, reading each value once at call time
 * and returning the cloud client's login result.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult

internal suspend fun registerRequest(cloud: FenlalorCloudClient, serverUrl: MutableState<String>, regName: MutableState<String>, regUsername: MutableState<String>, regEmail: MutableState<String>, regPhone: MutableState<String>, regPass: MutableState<String>, regConfirm: MutableState<String>): CloudLoginResult {
    // The text fields are trimmed, but the password and its confirmation are sent exactly as
    // typed.
    return cloud.register(
        serverUrl.value,
        regName.value.trim(),
        regUsername.value.trim(),
        regEmail.value.trim(),
        regPhone.value.trim(),
        regPass.value,
        regConfirm.value,
    )
}
