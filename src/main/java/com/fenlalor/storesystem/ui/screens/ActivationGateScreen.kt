package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.local.LicenseState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ActivationGateScreen(
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    onActivated: (DeviceLicenseStatus) -> Unit,
    onAuthenticatedAndUnlocked: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onValidateFailed: (String) -> Unit
) {
    val context = LocalContext.current
    val cloud = remember { FenlalorCloudClient() }
    val loginId = rememberSaveable { mutableStateOf("") }
    val loginPass = rememberSaveable { mutableStateOf("") }
    val errorMsg = rememberSaveable { mutableStateOf("") }
    val okMsg = rememberSaveable { mutableStateOf("") }
    val busy = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val activeSession = remember { mutableStateOf(UserSessionState()) }

    // Recomputed only when baseUrl changes, so every request in this screen uses the same
    // normalized address.
    val effBase = remember(baseUrl) { FenlalorCloudClient.normalizeBaseUrl(baseUrl) }

    // Sends the token of whatever session activeSession holds at call time; before the startup
    // load finishes, that is a default UserSessionState.
    suspend fun checkLicenseOnce() = withContext(Dispatchers.IO) {
        cloud.checkAccountLicenseStatus(baseUrl = effBase, accessToken = activeSession.value.token)
    }

    // isInitial marks the silent startup check: a failed check then leaves the screen quiet, and
    // only a user-started check shows the server error.
    fun fetchLicenseAndMaybeUnlock(isInitial: Boolean) {
        scope.launch {
            setBusy(busy, true)
            setErrorMsg(errorMsg, "")
            val res = checkLicenseOnce()
            setBusy(busy, false)
            if (res.ok) {
                val status = DeviceLicenseStatus(
                    installId = "",
                    state = LicenseState.ACTIVE,
                    message = "الترخيص النشط",
                    accountUsername = res.username.ifBlank { activeSession.value.username },
                    serialMasked = res.serialMasked,
                    planType = res.planType,
                    licenseSource = res.source,
                    activatedAt = res.activatedAt,
                    endDate = res.endDate,
                    lastVerifiedAtMs = System.currentTimeMillis(),
                    verifiedOnServer = true
                )
                withContext(Dispatchers.IO) { SyncCoordinator.saveLicenseStatus(context, status) }
                onActivated(status)
                // The license is saved and reported even with no signed-in session; the app opens
                // only when activeSession is logged in, taking the username the license reports.
                if (activeSession.value.isLoggedIn) onAuthenticatedAndUnlocked(activeSession.value.copy(username = status.accountUsername), status)
            } else if (!isInitial) {
                setErrorMsg(errorMsg, "لم يتم التحقق من السيرفر. تأكد من التفعيل في لوحة التحكم ثم حاول مرة أخرى.")
            }
        }
    }

    // Runs once per entry into this screen. A cached ACTIVE license is reported before the session
    // is read or the server is asked.
    LaunchedEffect(Unit) {
        val cached = withContext(Dispatchers.IO) { SyncCoordinator.getCachedLicenseStatus(context) }
        if (cached.state == LicenseState.ACTIVE) onActivated(cached)
        val s = withContext(Dispatchers.IO) { SyncCoordinator.getSession(context) }
        saveActiveSession(activeSession, s)
        // The server is asked only for a logged-in session with a blank username and a known base
        // URL.
        if (s.isLoggedIn && s.username.isBlank() && effBase.isNotBlank()) {
            fetchLicenseAndMaybeUnlock(true)
        }
    }

    val focus = LocalFocusManager.current

    LoginShell(title = "تسجيل الدخول", subtitle = "دخول واحد ثم فتح البرنامج تلقائيًا") {
        AppOutlinedField(value = loginId.value, onValueChange = { loginId.value = it }, label = "البريد الإلكتروني")
        Spacer(Modifier.height(LoginTheme.padding))
        AppOutlinedField(value = loginPass.value, onValueChange = { loginPass.value = it }, label = "كلمة المرور", isPassword = true)
        if (errorMsg.value.isNotBlank()) { Spacer(Modifier.height(LoginTheme.padding)); Text(errorMsg.value, color = LoginTheme.line) }
        if (okMsg.value.isNotBlank()) { Spacer(Modifier.height(LoginTheme.padding)); Text(okMsg.value, color = LoginTheme.line) }
        if (busy.value) { Spacer(Modifier.height(LoginTheme.padding)); CircularProgressIndicator(color = LoginTheme.line) }
        Spacer(Modifier.height(18.dp))
        // The button is disabled while busy, so a second tap cannot start a parallel login.
        PrimaryPillButton(text = "تسجيل الدخول", onClick = { focus.clearFocus(); scope.launch {
            activateAndUnlock(baseUrl, busy, errorMsg, okMsg, cloud, loginId, loginPass, context, activeSession, onAuthenticatedAndUnlocked, onActivated)
        } }, enabled = !busy.value)
    }
}

private fun setErrorMsg(errorMsg: androidx.compose.runtime.MutableState<String>, v: String) { errorMsg.value = v }
private fun setOkMsg(okMsg: androidx.compose.runtime.MutableState<String>, v: String) { okMsg.value = v }
private fun setBusy(busy: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun getLoginId(loginId: androidx.compose.runtime.MutableState<String>): String = loginId.value
private fun getLoginPass(loginPass: androidx.compose.runtime.MutableState<String>): String = loginPass.value
private fun saveActiveSession(activeSession: MutableState<UserSessionState>, v: UserSessionState) { activeSession.value = v }

// Stores the verified license, reports it and opens the app for the signed-in account.
private fun unlockFromAccount(
    context: Context,
    onAuthenticatedAndUnlocked: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onActivated: (DeviceLicenseStatus) -> Unit,
    okMsg: MutableState<String>,
    session: UserSessionState,
    accountUsername: String,
    planType: String,
    serialMasked: String,
    licenseSource: String,
    activatedAt: String,
    endDate: String,
    verifiedOnServer: Boolean
) {
    // installId is left empty; lastVerifiedAtMs is stamped with the moment of this unlock.
    val status = DeviceLicenseStatus(
        installId = "",
        state = LicenseState.ACTIVE,
        message = "الترخيص النشط",
        accountUsername = accountUsername,
        serialMasked = serialMasked,
        planType = planType,
        licenseSource = licenseSource,
        activatedAt = activatedAt,
        endDate = endDate,
        lastVerifiedAtMs = System.currentTimeMillis(),
        verifiedOnServer = verifiedOnServer
    )
    // Saved before any callback runs, so the cached ACTIVE status is already stored when the app
    // opens.
    SyncCoordinator.saveLicenseStatus(context, status)
    setOkMsg(okMsg, status.message)
    onActivated(status)
    onAuthenticatedAndUnlocked(session.copy(username = accountUsername), status)
}

private suspend fun activateAndUnlock(
    baseUrl: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    errorMsg: androidx.compose.runtime.MutableState<String>,
    okMsg: androidx.compose.runtime.MutableState<String>,
    cloud: FenlalorCloudClient,
    loginId: androidx.compose.runtime.MutableState<String>,
    loginPass: androidx.compose.runtime.MutableState<String>,
    context: Context,
    activeSession: androidx.compose.runtime.MutableState<UserSessionState>,
    onAuthenticatedAndUnlocked: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onActivated: (DeviceLicenseStatus) -> Unit
) {
    setBusy(busy, true)
    setErrorMsg(errorMsg, "")
    setOkMsg(okMsg, "")
    val effectiveBase = FenlalorCloudClient.normalizeBaseUrl(baseUrl)
    val res = withContext(Dispatchers.IO) {
        // The login id is trimmed; the password is sent exactly as typed.
        cloud.login(baseUrl = effectiveBase, username = getLoginId(loginId).trim(), password = getLoginPass(loginPass))
    }
    // A reply without a token counts as failure even when ok is true; a blank server error falls
    // back to a generic message.
    if (!res.ok || res.token.isBlank()) {
        setBusy(busy, false)
        setErrorMsg(errorMsg, res.error.ifBlank { "بيانات الدخول غير صحيحة" })
        return
    }
    // username falls back to email; displayName falls back to the raw server username, not to that
    // email; role defaults to "admin".
    val session = UserSessionState(
        isAuthenticated = true,
        isLoggedIn = true,
        tenantId = res.tenantId,
        username = res.username.ifBlank { res.email },
        displayName = res.displayName.ifBlank { res.username },
        email = res.email,
        role = res.role.ifBlank { "admin" },
        token = res.token,
        balance = res.balance,
        baseUrl = effectiveBase
    )
    // The session is persisted before the database helper is opened for writing and then closed by
    // use.
    withContext(Dispatchers.IO) {
        SyncCoordinator.saveSession(context, session)
        StoreRepository(context).openHelper().use { it.writableDatabase }
    }
    // The session stays saved even if license checks below fail, so the user remains signed in.
    saveActiveSession(activeSession, session)
    // The login reply already carries the license, so the second request is skipped; a blank
    // source is recorded as "desktop_sync".
    if (res.licenseActivated) {
        setBusy(busy, false)
        unlockFromAccount(
            context,
            onAuthenticatedAndUnlocked,
            onActivated,
            okMsg,
            session,
            session.username,
            res.licensePlan,
            res.licenseSerialMasked,
            res.licenseSource.ifBlank { "desktop_sync" },
            res.licenseActivatedAt,
            res.licenseEndDate,
            true
        )
        return
    }
    // Second request, made with the token just issued, for accounts whose login reply did not mark
    // the license active.
    val licRes = withContext(Dispatchers.IO) {
        cloud.checkAccountLicenseStatus(baseUrl = effectiveBase, accessToken = session.token)
    }
    // busy is cleared before unlocking or showing the error, so the button is usable again either
    // way.
    setBusy(busy, false)
    if (licRes.ok) {
        unlockFromAccount(
            context,
            onAuthenticatedAndUnlocked,
            onActivated,
            okMsg,
            session,
            licRes.username.ifBlank { session.username },
            licRes.planType,
            licRes.serialMasked,
            licRes.source,
            licRes.activatedAt,
            licRes.endDate,
            true
        )
    } else {
        setErrorMsg(
            errorMsg,
            "تم تسجيل الدخول لحسابك (@${session.username})، لكن التفعيل غير مؤكد على السيرفر بعد. فعّل برنامج الكمبيوتر ثم اضغط «التحقق من تفعيل الكمبيوتر»."
        )
    }
}
