/*
 * Hands a raw Google sign-in payload string, unchanged, to the cloud client and returns its login
 * result.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult

internal suspend fun parseGooglePayload(cloud: FenlalorCloudClient, incomingGooglePayload: String): CloudLoginResult {
    return cloud.parseGoogleAuthPayload(incomingGooglePayload)
}
