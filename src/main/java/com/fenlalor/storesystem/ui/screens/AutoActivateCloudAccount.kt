/*
 * Finishes a successful cloud login by saving the session, preparing the local database, storing a
 * cloud license activation when one can be found, and running one tenant sync. Activation data is
 * taken from the login result first. The server is asked with the login token only when the result
 * has none and the device is not already licensed. The returned flag tells the caller whether an
 * activation was stored.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult
import com.fenlalor.storesystem.sync.SyncCoordinator

internal suspend fun autoActivateCloudAccount(
    context: Context,
    sess: UserSessionState,
    res: CloudLoginResult,
    cloud: FenlalorCloudClient,
    cleanBase: String
): Boolean {
    SyncCoordinator.saveSession(context, sess)
    // Opening the writable database once makes sure the tenant schema exists.
    StoreRepository(context).openHelper().use { h ->
        h.writableDatabase
    }

    var autoActivated = false
    if (res.licenseActivated == true) {
        LicenseTrialManager.saveAccountCloudActivation(
            context = context,
            username = sess.username,
            planType = res.licensePlan,
            serialMasked = res.licenseSerialMasked,
            source = res.licenseSource.ifBlank { "desktop_sync" },
            activatedAt = res.licenseActivatedAt,
            endDate = res.licenseEndDate
        )
        autoActivated = true
    } else if (!LicenseTrialManager.evaluate(context).isLicensed) {
        // This extra network call happens only on the fallback path; if the status is not ok,
        // nothing is saved and autoActivated stays false.
        val status = cloud.checkAccountLicenseStatus(cleanBase, res.token)
        if (status.ok) {
            LicenseTrialManager.saveAccountCloudActivation(
                context = context,
                username = status.username.ifBlank { sess.username },
                planType = status.planType,
                serialMasked = status.serialMasked,
                source = status.source.ifBlank { "desktop_sync" },
                activatedAt = status.activatedAt,
                endDate = status.endDate
            )
            autoActivated = true
        }
    }

    // This runs after whichever branch was taken, so the tenant sync happens even when no
    // activation was saved.
    SyncCoordinator.syncActiveTenantOnce(context)
    return autoActivated
}
