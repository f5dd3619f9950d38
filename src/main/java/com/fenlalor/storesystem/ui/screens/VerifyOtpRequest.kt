/*
 * Sends the pending e-mail address and the typed OTP code to the cloud client and returns its
 * login result.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult

internal suspend fun verifyOtpRequest(cloud: FenlalorCloudClient, serverUrl: MutableState<String>, pendingOtpEmail: MutableState<String>, otpCode: MutableState<String>): CloudLoginResult {
    // Only the code is trimmed here.
    return cloud.verifyOtp(serverUrl.value, pendingOtpEmail.value, otpCode.value.trim())
}
