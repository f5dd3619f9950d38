/*
 * Shows the device's trial or license state and keeps the app locked until the device is activated
 * or the user continues during the trial. There are three ways to unlock: sign in to an account,
 * re-check the license of the current account, or enter a serial. The login path runs through
 * activateAndUnlock, which signs in, saves the session and opens the local database. It then takes
 * the license from the login reply or asks the server, and hands the result to unlockFromAccount.
 * The button handlers share busy, errorMsg, okMsg and activeSession, which are passed as
 * MutableState into the top-level helpers.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import com.fenlalor.storesystem.ui.theme.SectionHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ActivationGateScreen(
    status: DeviceLicenseStatus,
    session: UserSessionState,
    serverUsername: String,
    serverBaseUrl: String,
    licenseExpired: Boolean,
    onLicensed: (DeviceLicenseStatus) -> Unit,
    onLoggedIn: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onContinueOffline: () -> Unit
) {
    // Local aliases only. baseUrl stays raw and is passed to the button handlers, while effBase
    // below is the normalized form used for the license check and serial activation.
    val baseUrl = serverBaseUrl
    val onActivated = onLicensed
    val onAuthenticatedAndUnlocked = onLoggedIn
    val context = LocalContext.current
    // remember keeps one client instance across recompositions, so every request from this screen
    // goes through the same object.
    val cloud = remember { FenlalorCloudClient() }
    // Both account fields start from serverUsername, and rememberSaveable keeps typed values when
    // the activity is recreated.
    val loginId = rememberSaveable { mutableStateOf(serverUsername) }
    val loginPass = rememberSaveable { mutableStateOf("") }
    val errorMsg = rememberSaveable { mutableStateOf("") }
    val okMsg = rememberSaveable { mutableStateOf("") }
    // Shared by every action on the screen. The verify button does not launch while it is true,
    // and the primary buttons receive it as their loading flag.
    val busy = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Uses plain remember, so after recreation it falls back to the passed session until the
    // startup effect loads the saved one again.
    val activeSession = remember { mutableStateOf(session) }
    val serialUser = rememberSaveable { mutableStateOf(serverUsername) }
    val serialKey = rememberSaveable { mutableStateOf("") }

    // Recomputed only when baseUrl changes. An empty result turns off the silent startup check
    // below.
    val effBase = remember(baseUrl) { FenlalorCloudClient.normalizeBaseUrl(baseUrl) }

    // Sends the token of whatever session activeSession holds at call time; before the startup
    // load finishes, that is the session MainActivity passed in.
    suspend fun checkLicenseOnce() = withContext(Dispatchers.IO) {
        cloud.checkAccountLicenseStatus(baseUrl = effBase, accessToken = activeSession.value.token)
    }

    // When isInitial is true, a failed check shows nothing, so the silent startup probe never puts
    // an error on screen. Button-driven calls do show the Arabic failure message.
    fun fetchLicenseAndMaybeUnlock(isInitial: Boolean) {
        scope.launch {
            setBusy(busy, true)
            setErrorMsg(errorMsg, "")
            val res = checkLicenseOnce()
            // busy is cleared as soon as the network reply arrives. Saving and evaluating the
            // license afterwards happens without the spinner.
            setBusy(busy, false)
            if (res.ok) {
                // A blank username from the server falls back to the session's own username. For
                // example, "" with session username "shop1" stores and reports "shop1".
                val accountUsername = res.username.ifBlank { activeSession.value.username }
                val status = withContext(Dispatchers.IO) {
                    LicenseTrialManager.saveAccountCloudActivation(context, accountUsername, res.planType, res.serialMasked, res.source, res.activatedAt, res.endDate)
                    LicenseTrialManager.evaluate(context)
                }
                onActivated(status)
                // onActivated fires on every successful check. The unlock callback also fires, but
                // only when a logged-in session is held.
                if (activeSession.value.isLoggedIn) onAuthenticatedAndUnlocked(activeSession.value.copy(username = accountUsername), status)
            } else if (!isInitial) {
                setErrorMsg(errorMsg, "لم يتم التحقق من السيرفر. تأكد من التفعيل في لوحة التحكم ثم حاول مرة أخرى.")
            }
        }
    }

    // Runs once per entry into this screen. A device already licensed is reported before the
    // session is read or the server is asked.
    LaunchedEffect(Unit) {
        // If the cached status is already licensed, the caller hears it before the saved session
        // is read.
        val cached = withContext(Dispatchers.IO) { LicenseTrialManager.evaluate(context) }
        if (cached.isLicensed) onActivated(cached)
        val s = withContext(Dispatchers.IO) { SyncCoordinator.loadSavedSession(context) }
        saveActiveSession(activeSession, s)
        // The background check runs only for a saved, logged-in session whose username is blank,
        // and only when a server address is configured. Any other session is just stored and waits
        // for a button.
        if (s.isLoggedIn && s.username.isBlank() && effBase.isNotBlank()) {
            fetchLicenseAndMaybeUnlock(true)
        }
    }

    val focus = LocalFocusManager.current

    Column(
        Modifier.fillMaxSize().background(FenlalorColors.bgDeep).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The accent and the remaining-time colour both switch to rose once the license is
        // expired.
        FenlalorHeroCard(accent = if (licenseExpired) FenlalorColors.rose else FenlalorColors.gold) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("تفعيل المنظومة", color = FenlalorColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text(status.remainingTextAr, color = if (licenseExpired) FenlalorColors.rose else FenlalorColors.cyan, fontWeight = FontWeight.Bold)
                if (status.trialEndFormatted.isNotBlank()) Text("نهاية التجربة: ${status.trialEndFormatted}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                Text("معرّف الجهاز: ${status.deviceHwid}", color = FenlalorColors.textMuted, fontSize = 12.sp)
            }
        }
        // At most one error line and one success line are shown, each only while its text is
        // non-blank.
        if (errorMsg.value.isNotBlank()) Text(errorMsg.value, color = FenlalorColors.rose, fontSize = 12.5.sp)
        if (okMsg.value.isNotBlank()) Text(okMsg.value, color = FenlalorColors.emerald, fontSize = 12.5.sp)
        if (busy.value) CircularProgressIndicator(color = FenlalorColors.gold)
        FenlalorCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeader("تسجيل الدخول", "دخول واحد ثم فتح البرنامج تلقائيًا")
                FenlalorTextField(loginId.value, { loginId.value = it }, Modifier.fillMaxWidth(), label = { Text("البريد الإلكتروني") }, singleLine = true)
                FenlalorTextField(loginPass.value, { loginPass.value = it }, Modifier.fillMaxWidth(), label = { Text("كلمة المرور") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // Focus is cleared before launching, so the text fields lose focus when the
                // request starts.
                FenlalorPrimaryButton(text = "تسجيل الدخول", onClick = { focus.clearFocus(); scope.launch {
                    activateAndUnlock(baseUrl, busy, errorMsg, okMsg, cloud, loginId, loginPass, context, activeSession, onAuthenticatedAndUnlocked, onActivated)
                } }, modifier = Modifier.fillMaxWidth(), loading = busy.value)
                FenlalorTonalButton("التحقق من تفعيل الكمبيوتر", { if (!busy.value) scope.launch {
                    checkActiveCloudAccount(baseUrl, cloud, context, onAuthenticatedAndUnlocked, onActivated, busy, errorMsg, okMsg, activeSession)
                } }, Modifier.fillMaxWidth(), FenlalorColors.cyan)
            }
        }
        FenlalorCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeader("التفعيل بكود الترخيص", "اسم المستخدم وكود الترخيص (Serial)")
                FenlalorTextField(serialUser.value, { serialUser.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم المستخدم") }, singleLine = true)
                // Every edit is trimmed, so spaces typed or pasted at either end of the serial
                // never reach activation.
                FenlalorTextField(serialKey.value, { serialKey.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("كود الترخيص") }, singleLine = true)
                FenlalorPrimaryButton(text = "تفعيل بالكود", onClick = { focus.clearFocus(); scope.launch {
                    activateWithSerial(context, cloud, effBase, status, serialUser, serialKey, activeSession, busy, errorMsg, okMsg, onActivated)
                } }, modifier = Modifier.fillMaxWidth(), loading = busy.value, buttonColor = FenlalorColors.emerald)
            }
        }
        // Continuing without activation is offered only while the trial lasts.
        if (!licenseExpired) FenlalorTonalButton("متابعة العمل المحلي (فترة التجربة)", onContinueOffline, Modifier.fillMaxWidth(), FenlalorColors.textMuted)
    }
}

/**
 * Thin setters and getters over MutableState. They let the top-level functions below read and
 * write the composable's state directly.
 */
private fun setErrorMsg(errorMsg: androidx.compose.runtime.MutableState<String>, v: String) { errorMsg.value = v }
private fun setOkMsg(okMsg: androidx.compose.runtime.MutableState<String>, v: String) { okMsg.value = v }
private fun setBusy(busy: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun getLoginId(loginId: androidx.compose.runtime.MutableState<String>): String = loginId.value
private fun getLoginPass(loginPass: androidx.compose.runtime.MutableState<String>): String = loginPass.value
private fun saveActiveSession(activeSession: MutableState<UserSessionState>, v: UserSessionState) { activeSession.value = v }

// Stores the verified license, reports it and opens the app for the signed-in account.
internal fun unlockFromAccount(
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
    // Saved before any callback runs, so the stored activation is already in force when the app
    // opens; the status handed on is the one LicenseTrialManager reads back.
    LicenseTrialManager.saveAccountCloudActivation(context, accountUsername, planType, serialMasked, licenseSource, activatedAt, endDate)
    val status = LicenseTrialManager.evaluate(context)
    setOkMsg(okMsg, "الترخيص النشط")
    // onActivated runs before the session callback, so the caller receives the new license status
    // before it is told the user is unlocked.
    onActivated(status)
    onAuthenticatedAndUnlocked(session.copy(username = accountUsername), status)
}

/**
 * Each exit clears busy first. A failed login stops before anything is saved. A successful login
 * is always persisted, even if the license is not yet confirmed.
 */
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
    // Normalizes the raw baseUrl itself, and that same value is stored in the session built below.
    val effectiveBase = FenlalorCloudClient.normalizeBaseUrl(baseUrl)
    val res = withContext(Dispatchers.IO) {
        // The login id is trimmed but the password is sent exactly as typed.
        cloud.login(baseUrl = effectiveBase, username = getLoginId(loginId).trim(), password = getLoginPass(loginPass))
    }
    // A reply marked ok but carrying a blank token still counts as failure. The server's error
    // text is shown when present, otherwise the default invalid-credentials message.
    if (!res.ok || res.token.isBlank()) {
        setBusy(busy, false)
        setErrorMsg(errorMsg, res.error.ifBlank { "بيانات الدخول غير صحيحة" })
        return
    }
    val session = UserSessionState(
        isCloud = true,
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
    // The session is saved first. Then the store's writable database is touched once so it is open
    // and ready before the app unlocks, and use closes the helper afterwards.
    withContext(Dispatchers.IO) {
        SyncCoordinator.saveSession(context, session)
        StoreRepository(context).openHelper().use { it.writableDatabase }
    }
    // Updating activeSession means later verify clicks and license checks send this new token.
    saveActiveSession(activeSession, session)
    // If the login reply already says the license is active, it is used directly and the second
    // request is skipped. A blank source is recorded as "desktop_sync".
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
    // Otherwise the license endpoint is asked once, using the token that was just issued.
    val licRes = withContext(Dispatchers.IO) {
        cloud.checkAccountLicenseStatus(baseUrl = effectiveBase, accessToken = session.token)
    }
    setBusy(busy, false)
    // The username from the license reply wins when it is non-blank; otherwise the session's
    // username is used.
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
        // The user stays signed in with the session saved, so pressing the verify button later can
        // finish the unlock without logging in again.
        setErrorMsg(
            errorMsg,
            "تم تسجيل الدخول لحسابك (@${session.username})، لكن التفعيل غير مؤكد على السيرفر بعد. فعّل برنامج الكمبيوتر ثم اضغط «التحقق من تفعيل الكمبيوتر»."
        )
    }
}
