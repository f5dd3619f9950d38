package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.fenlalor.storesystem.FenlalorStoreApp
import com.fenlalor.storesystem.data.model.AppUser
import com.fenlalor.storesystem.data.model.Category
import com.fenlalor.storesystem.data.model.Settings
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── حالة الشاشة: قراءة وكتابة القيم المحفوظة ──

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

internal fun getServerUrl(state: MutableState<String>): String = state.value

private fun getShowLocalPassword(state: MutableState<Boolean>): Boolean = state.value

private fun setShowLocalPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getOwnerName(state: MutableState<String>): String = state.value

internal fun getPosNumber(state: MutableState<String>): String = state.value

private fun getShowCloudPassword(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCloudPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getAdminPassword(state: MutableState<String>): String = state.value

internal fun getCloudEmail(state: MutableState<String>): String = state.value

internal fun getCloudPassword(state: MutableState<String>): String = state.value

internal fun getRegisterName(state: MutableState<String>): String = state.value

internal fun getRegisterEmail(state: MutableState<String>): String = state.value

internal fun getRegisterPhone(state: MutableState<String>): String = state.value

internal fun getRegisterPassword(state: MutableState<String>): String = state.value

private fun getShowRegisterPassword(state: MutableState<Boolean>): Boolean = state.value

private fun setShowRegisterPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getResetEmail(state: MutableState<String>): String = state.value

internal fun getResetCode(state: MutableState<String>): String = state.value

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMsg(state: MutableState<String>): String = state.value

private fun getInfoMsg(state: MutableState<String>): String = state.value

/** Completes a cloud sign-in: builds the session, runs auto-activation off the main thread,
 *  then hands the session on. Without a token or tenant id it reports an error instead. */
internal fun finishCloudAuth(
    scope: CoroutineScope, busy: MutableState<Boolean>, infoMsg: MutableState<String>,
    errorMsg: MutableState<String>, context: Context, onAuthenticated: (UserSessionState) -> Unit,
    serverUrl: MutableState<String>, cloud: FenlalorCloudClient, res: CloudLoginResult
) {
    if (res.token.isNotBlank() && res.tenantId > 0) {
        scope.launch {
            setBusy(busy, true)
            setErrorMsg(errorMsg, "")
            setInfoMsg(infoMsg,
                "\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0628\u0646\u062c\u0627\u062d! \u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0623\u0635\u0646\u0627\u0641 \u0648\u0628\u064a\u0627\u0646\u0627\u062a \u062d\u0633\u0627\u0628\u0643...")
            val baseUrl = FenlalorCloudClient.normalizeBaseUrl(getServerUrl(serverUrl))
            val session = UserSessionState(
                true, true, res.tenantId,
                if (res.username.isBlank()) res.email else res.username,
                if (res.displayName.isBlank()) res.username else res.displayName,
                res.email,
                if (res.role.isBlank()) "admin" else res.role,
                res.token, res.balance, baseUrl
            )
            val autoActivated = withContext(Dispatchers.IO) {
                activateFromCloud(context, session, res, cloud, baseUrl)
            }
            setBusy(busy, false)
            if (autoActivated) {
                Toast.makeText(context,
                    "\u2713 \u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0639\u0628\u0631 \u062d\u0633\u0627\u0628\u0643 \u0627\u0644\u0645\u0641\u0639\u0651\u0644!",
                    Toast.LENGTH_LONG).show()
            }
            onAuthenticated(session)
        }
        return
    }
    setBusy(busy, false)
    setInfoMsg(infoMsg, "")
    setErrorMsg(errorMsg,
        "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062f \u0645\u0639\u0631\u0641 \u0627\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u0633\u062d\u0627\u0628\u064a \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645\u060c \u064a\u0631\u062c\u0649 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.")
}

/** Opens the server's Google sign-in page in the external browser. */
private fun launchGoogleBrowser(
    context: Context, errorMsg: MutableState<String>, infoMsg: MutableState<String>,
    serverUrl: MutableState<String>
) {
    setErrorMsg(errorMsg, "")
    setInfoMsg(infoMsg,
        "\u062c\u0627\u0631\u064a \u0641\u062a\u062d \u0635\u0641\u062d\u0629 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0639\u0628\u0631 Google \u0641\u064a \u0627\u0644\u0645\u062a\u0635\u0641\u062d...")
    val url = FenlalorCloudClient.normalizeBaseUrl(getServerUrl(serverUrl)) + "/desktop_google.php?platform=android"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        setInfoMsg(infoMsg, "")
        setErrorMsg(errorMsg,
            "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0627\u0644\u0645\u062a\u0635\u0641\u062d: " + e.message)
    }
}

/** Two soft radial glows behind the login content. */
private fun DrawScope.drawBackgroundGlow(primary: Color, isDark: Boolean, secondary: Color) {
    drawCircle(
        brush = Brush.radialGradient(
            listOf(primary.copy(alpha = if (isDark) 0.16f else 0.2f), Color.Transparent),
            center = Offset(size.width * 0.2f, size.height * 0.12f),
            radius = size.width * 0.72f
        ),
        radius = size.width * 0.72f,
        center = Offset(size.width * 0.2f, size.height * 0.12f)
    )
    drawCircle(
        brush = Brush.radialGradient(
            listOf(secondary.copy(alpha = if (!isDark) 0.14f else 0.12f), Color.Transparent),
            center = Offset(size.width * 0.85f, size.height * 0.3f),
            radius = size.width * 0.62f
        ),
        radius = size.width * 0.62f,
        center = Offset(size.width * 0.85f, size.height * 0.3f)
    )
}

/** Takes the user from a freshly signed-in cloud session straight to the local POS
 *  (auto-activation) and seeds the local DB from the server (categories + product catalog). */
private suspend fun activateFromCloud(
    context: Context, session: UserSessionState, result: CloudLoginResult,
    client: FenlalorCloudClient, baseUrl: String
): Boolean {
    val db = (context.applicationContext as FenlalorStoreApp).database
    val dao = db.dao()
    dao.insertSettings(Settings(id = 1, licenseActive = 1, storeName = "Demo Store",
        activatedTenantId = if (session.tenantId > 0) session.tenantId else 0))
    if (dao.countUsers() == 0) dao.createUser(AppUser(
        username = "admin", name = if (session.displayName.isNotBlank()) session.displayName else session.username,
        password = "admin", role = "admin"))
    // ── Auto-download cloud categories + product catalog into the local DB ──
    val catResp = client.getCategories(baseUrl, result.token, result.tenantId)
    if (catResp.success && catResp.categories.isNotEmpty()) {
        dao.insertCategories(catResp.categories.map { cat ->
            Category(remoteId = cat.id, name = cat.name,
                sortOrder = cat.sort ?: 0, color = cat.color)
        })
    }
    // Pull the catalog first (cloud wins), THEN push any products created locally
    // before login so they get their remote id and aren't lost or duplicated.
    client.downloadToRoom(dao, baseUrl, result.token)
    client.uploadFromRoom(dao, baseUrl, result.token)
    client.downloadToRoom(dao, baseUrl, result.token)
    return true
}
