/*
 * Drives sign-in for the store app through Compose state holders that the caller owns and shares
 * between the UI and launched coroutines (busy, errorMsg, infoMsg and each field's text).
 * LoginCardContent switches between a cloud-account form and an on-device employee form by tab
 * index and checks the typed identifier. It then either launches runRemoteCompanyLogin or builds a
 * branch session directly. The cloud routines hand their result to an onAuthenticated callback,
 * and a failed remote attempt still arrives there as a session with isLoggedIn false and an error
 * message. activateFromCloud seeds the local database after a cloud login, and the *Clicked
 * handlers check form fields before launching their request functions.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.FenlalorStoreApp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.model.AppUser
import com.fenlalor.storesystem.data.model.Category
import com.fenlalor.storesystem.data.model.Settings
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.CloudLoginResult
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.ui.theme.FenlalorBrandBadge
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import com.fenlalor.storesystem.ui.theme.StatusPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Second copies of LoginScreen declarations, kept out of the build (README): an older generation
// written against a client, a session and a Room database that this app does not have.
// The built copies are in LoginScreen.kt (LoginCardContent, finishCloudAuth) and the Submit*/
// autoActivateCloudAccount helpers.

// LoginScreen.kt: the local finishCloudAuth inside LoginScreen
    // Stores the cloud session, then hands it to the caller.
    fun finishCloudAuth(result: CloudLoginResult) {
        // busy is raised before the coroutine starts and lowered only after the IO block returns,
        // so it covers the whole save; both messages are cleared so an old error does not sit
        // beside the new attempt.
        busy.value = true
        errorMsg.value = ""
        infoMsg.value = ""
        scope.launch {
            // Storing the base URL, pointing the client at it and saving the session all run on
            // the IO dispatcher, and serverUrl is written from there as well.
            withContext(Dispatchers.IO) {
                android.util.Log.d("FenlalorMobile", "[AUTH_DIAG][${System.currentTimeMillis()}] cloud finish base=${result.baseUrl}")
                context.fenlalorSession.saveBaseUrl(result.baseUrl)
                serverUrl.value = result.baseUrl
                cloud.setBaseUrl(result.baseUrl)
                // The fallback names apply only when result.user or its displayName is null; role
                // and access level are always owner and full, whatever the server returned.
                val cloudSession = UserSessionState(
                    isLoggedIn = true,
                    baseUrl = result.baseUrl,
                    accessToken = result.accessToken,
                    refreshToken = result.refreshToken,
                    username = result.user?.displayName ?: "مدير ديب أون لاين",
                    displayName = result.user?.displayName ?: "إدارة الشركة السحابية",
                    role = "owner",
                    accessLevel = "full"
                )
                saveProvisionedSession(context, cloud, cloudSession)
            }
            // This runs after withContext returns, so the callback gets the session only once
            // saveProvisionedSession has finished.
            busy.value = false
            // The callback gets a newly built UserSessionState with the same field values as the
            // one just saved.
            onAuthenticated(
                UserSessionState(
                    isLoggedIn = true,
                    baseUrl = result.baseUrl,
                    accessToken = result.accessToken,
                    refreshToken = result.refreshToken,
                    username = result.user?.displayName ?: "مدير ديب أون لاين",
                    displayName = result.user?.displayName ?: "إدارة الشركة السحابية",
                    role = "owner",
                    accessLevel = "full"
                )
            )
        }
    }

/**
 * Renders the body of the login form inside the caller's Column and keeps no state of its own.
 * Every field, flag and message lives in the passed MutableState holders, which the caller must
 * remember across recompositions. Tabs 0 and 2 show the cloud email and password form. Any other
 * tab index shows the device PIN, username, employee number and branch password form. Editing any
 * field clears errorMsg, so an error disappears as soon as the user types.
 */
@Composable
fun ColumnScope.LoginCardContent(scope: CoroutineScope, client: FenlalorCloudClient, context: Context, onAuthenticated: (UserSessionState) -> Unit, loginTab: MutableIntState, errorMsg: MutableState<String>, infoMsg: MutableState<String>, recoveryEmail: MutableState<String>, username: MutableState<String>, password: MutableState<String>, rememberMe: MutableState<Boolean>, serverUrl: MutableState<String>, serverEditing: MutableState<Boolean>, busy: MutableState<Boolean>, pinCode: MutableState<String>, cloudEmail: MutableState<String>, cloudPassword: MutableState<String>, deviceCode: MutableState<String>, licenseKey: MutableState<String>, pairingCode: MutableState<String>, showSecret: MutableState<Boolean>, otpCode: MutableState<String>, adminUsername: MutableState<String>) {
    // Tab indexes 0 and 2 share the same form and submit path; index 1 or any other value falls to
    // the employee form.
    val companyAccountTab = loginTab.intValue == 0
    val managementAccountTab = loginTab.intValue == 2
    val primaryLabel = if (companyAccountTab || managementAccountTab) "حساب Fenlalor Online" else "الموظف داخل الجهاز"

    if (companyAccountTab || managementAccountTab) {
        Text(
            text = "أدخل البريد الإلكتروني وكلمة المرور. كلمة المرور تختلف عن الرقم السري.",
            color = FenlalorColors.textMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // Only the two cloud fields are disabled while busy; the employee fields stay editable.
        FenlalorTextField(primaryLabel, cloudEmail.value, enabled = !busy.value) { cloudEmail.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(12.dp))
        FenlalorTextField("كلمة مرور Fenlalor Online", cloudPassword.value, enabled = !busy.value) { cloudPassword.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(14.dp))
    } else {
        Spacer(Modifier.height(4.dp))
        Text("الرقم السري لحماية الجهاز (UI)", color = FenlalorColors.textMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FenlalorTextField("الرقم السري داخل الجهاز", pinCode.value) { pinCode.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(12.dp))
        FenlalorTextField(primaryLabel, username.value) { username.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(12.dp))
        FenlalorTextField("رقم الموظف السحابي", recoveryEmail.value) { recoveryEmail.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(12.dp))
        FenlalorTextField("الرقم السري لهذا الفرع", password.value) { password.value = it; errorMsg.value = "" }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = rememberMe.value, onCheckedChange = { rememberMe.value = it }, colors = CheckboxDefaults.colors(checkedColor = FenlalorColors.gold, uncheckedColor = Color.White.copy(alpha = 0.24f), checkmarkColor = FenlalorColors.niceBlue))
            Text("تذكرني على هذا الجهاز", color = FenlalorColors.textMuted, fontSize = 12.sp)
        }
    }

    Spacer(Modifier.height(14.dp))

    // The server URL field appears only after the secondary button below turns serverEditing on.
    if (serverEditing.value) {
        AppTextField(
            value = serverUrl.value,
            onValueChange = { serverUrl.value = it; errorMsg.value = "" },
            label = "رابط الخادم السحابي",
            leadingIcon = { Icon(Icons.Default.Link, contentDescription = null, tint = FenlalorColors.cyan) }
        )
        Spacer(Modifier.height(8.dp))
    }

    // Each banner shows only when its text is non-blank, so setting a message to "" hides it; the
    // error and info banners can show together.
    if (errorMsg.value.isNotBlank()) {
        Row(
            Modifier.fillMaxWidth().background(FenlalorColors.red.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).border(1.dp, FenlalorColors.red.copy(alpha = 0.35f), RoundedCornerShape(12.dp)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Error, contentDescription = null, tint = FenlalorColors.red, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(errorMsg.value, color = FenlalorColors.red, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
    }
    if (infoMsg.value.isNotBlank()) {
        Row(Modifier.fillMaxWidth().background(FenlalorColors.emerald.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).border(1.dp, FenlalorColors.emerald.copy(alpha = 0.35f), RoundedCornerShape(12.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Info, null, tint = FenlalorColors.emerald, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(infoMsg.value, color = FenlalorColors.emerald, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
    }

    // Cloud tabs need both email and password non-blank, while the employee tab needs only a
    // username, so a blank branch password reaches the click handler and is reported there.
    AppPrimaryButton(
        text = if (busy.value) "جاري التحقق..." else "دخول آمن لأدوات الموظف",
        enabled = !busy.value && if (companyAccountTab || managementAccountTab) cloudEmail.value.isNotBlank() && cloudPassword.value.isNotBlank() else username.value.isNotBlank(),
        onClick = {
            val emailOrPhone = (if (companyAccountTab || managementAccountTab) cloudEmail.value else username.value).trim()
            val phoneLookalike = !emailOrPhone.any { it.isLetter() || it == '@' }
            val validLoginInput = emailOrPhone.isNotEmpty() && (emailOrPhone.contains("@") || !phoneLookalike)
            when {
                // The check passes when the trimmed identifier has at least one letter or '@':
                // "ali" and "a@b" pass, and a digits-only phone such as "0555123" fails.
                !validLoginInput -> errorMsg.value = "أدخل بريداً إلكترونياً صالحاً قبل المتابعة."
                // This path leaves busy unchanged; runRemoteCompanyLogin reports both success and
                // failure through onAuthenticated.
                companyAccountTab || managementAccountTab -> scope.launch {
                    errorMsg.value = ""
                    infoMsg.value = ""
                    runRemoteCompanyLogin(context, client, onAuthenticated, emailOrPhone, cloudPassword.value)
                }
                // Reached only on the employee tab, after the identifier check has passed.
                password.value.isBlank() -> {
                    errorMsg.value = "أدخل الرقم السري (الذي زوّدك عليه مدير الفرع)."
                }
                else -> { busy.value = true; errorMsg.value = ""; infoMsg.value = ""
                    // The session is built locally with empty tokens and no server call, after a
                    // one-millisecond suspend. The display name is the part of the identifier
                    // before '@', or the whole identifier when it has no '@'.
                    scope.launch { kotlinx.coroutines.delay(1); onAuthenticated(
                        UserSessionState(
                            isLoggedIn = true,
                            baseUrl = serverUrl.value,
                            offlineMode = false,
                            currentTenantKey = context.fenlalorSession.currentTenantKey,
                            currentTenantNameSafe = context.fenlalorSession.currentTenantNameSafe,
                            accessToken = "",
                            refreshToken = "",
                            offlineKeyHash = com.fenlalor.storesystem.core.AuthManager.getInstance(context).computeOfflineKeyHash(cloudEmail.value, cloudPassword.value),
                            offlineLastLoginAt = java.time.Instant.now().toString(),
                            username = emailOrPhone,
                            displayName = emailOrPhone.substringBefore("@"),
                            role = "INVENTORY",
                            permissionsJson = "[]",
                            accessLevel = "branch"
                        )
                    )
                } }
            }
        }
    )

    Spacer(Modifier.height(10.dp))
// Toggles the server field; the hint is set only when turning it on, so turning it off leaves any
// earlier info text in place.
AppSecondaryButton(text = "جلب البيانات واستخدام رابط مرجعي", onClick = {
        serverEditing.value = !serverEditing.value
        errorMsg.value = ""
        if (serverEditing.value) infoMsg.value = "اضغط جلب البيانات لقراءة إعدادات الفرع من الخادم السحابي."
    })

    Spacer(Modifier.height(6.dp))
    // Only writes an explanatory error; info is cleared first so the two banners don't show at the
    // same time.
    TextButton(onClick = {
        infoMsg.value = ""
        errorMsg.value = "الدخول السحابي مخصص لإدارة الشركة فقط. موظفو الفرع يستخدمون أجهزة الكاشير دون ربط حسابي سحابي على 4: الاستوديو."
    }) {
        Text("الأدمن الرئيسي عند الحاجة للوصول الطارئ", color = FenlalorColors.gold, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

/**
 * Performs the cloud owner login in three steps: URL check, network call, then mapping the result
 * to a session. Every path ends in one onAuthenticated call. A failure arrives as an
 * isLoggedIn=false session with role "Guest" and the reason in errorMessage, so the caller must
 * test isLoggedIn rather than treat each callback as success.
 */
private suspend fun runRemoteCompanyLogin(
    context: Context,
    cloud: FenlalorCloudClient,
    onAuthenticated: (UserSessionState) -> Unit,
    identifier: String,
    password: String
) {
    // A blank stored global URL falls back to the fixed default address.
    val baseUrl = context.fenlalorSession.globalServerUrl.ifBlank { "https://cloud.example" }
    if (baseUrl != "https://cloud.example" && !baseUrl.startsWith("https://")) {
        onAuthenticated(
            UserSessionState(
                isLoggedIn = false,
                role = "Guest",
                displayName = "خطأ في فحص الرابط",
                errorMessage = "يجب أن يبدأ رابط الخادم بـ https حفاظاً على أمن بيانات الفواتير والمنتجات."
            )
        )
        return
    }

    val result = cloud.loginCompanyOwner(identifier = identifier, password = password, baseUrl = baseUrl)
    // A failed result passes result.error through as the message and carries no tokens.
    if (!result.ok) {
        onAuthenticated(
            UserSessionState(
                isLoggedIn = false,
                role = "Guest",
                displayName = "فشل تسجيل الدخول السحابي",
                errorMessage = result.error
            )
        )
        return
    }

    val cloudUser = result.user
    // offlineMode is the inverse of cloudSessionValid when the server sends it, and
    // result.offlineMode when it is null: null with offlineMode true gives true, and
    // cloudSessionValid true gives false. Tenant key, tenant name and role fall back to the user's
    // email, display name and role when the result fields are blank. role stays "owner" whatever
    // currentUserRole becomes.
    onAuthenticated(
        UserSessionState(
            isLoggedIn = true,
            baseUrl = result.baseUrl,
            accessToken = result.accessToken,
            refreshToken = result.refreshToken,
            offlineMode = !(result.cloudSessionValid ?: !result.offlineMode),
            currentTenantKey = result.tenantKey.ifBlank { cloudUser?.email.orEmpty() },
            currentTenantNameSafe = result.tenantName.ifBlank { cloudUser?.displayName.orEmpty() },
            currentUserRole = result.role.ifBlank { cloudUser?.role ?: "owner" },
            displayName = cloudUser?.displayName ?: "إدارة الشركة",
            username = cloudUser?.email ?: identifier,
            role = "owner",
            accessLevel = "full"
        )
    )
}

// LoginScreen.2.kt
/** Takes the user from a freshly signed-in cloud session straight to the local POS
 *  (auto-activation) and seeds the local DB from the server (categories + product catalog). */
private suspend fun activateFromCloud(
    context: Context, session: UserSessionState, result: CloudLoginResult,
    client: FenlalorCloudClient, baseUrl: String
): Boolean {
    // The database is reached through the application object, so the cast throws unless the
    // context's application is a FenlalorStoreApp.
    val db = (context.applicationContext as FenlalorStoreApp).database
    val dao = db.dao()
    // Settings row 1 is written with the licence marked active; a tenantId of zero or below is
    // stored as 0.
    dao.insertSettings(Settings(id = 1, licenseActive = 1, storeName = "Demo Store",
        activatedTenantId = if (session.tenantId > 0) session.tenantId else 0))
    // A default admin is created only when the users table is empty, named after the session's
    // display name or, if that is blank, its username.
    if (dao.countUsers() == 0) dao.createUser(AppUser(
        username = "admin", name = if (session.displayName.isNotBlank()) session.displayName else session.username,
        password = "admin", role = "admin"))
    // ── Auto-download cloud categories + product catalog into the local DB ──
    val catResp = client.getCategories(baseUrl, result.token, result.tenantId)
    // Categories are written only when the call succeeds and returns at least one; an empty or
    // failed response leaves the local categories as they were.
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
    // True is the only value returned in this body; any error from the calls above leaves as an
    // exception instead.
    return true
}

// LoginScreen.4.kt
private fun loginClicked(
    scope: CoroutineScope,
    loginUsername: MutableState<String>,
    loginPassword: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    client: FenlalorCloudClient,
    pendingVerification: MutableState<VerificationRequest?>,
    context: Context,
    onLoginSuccess: (SessionManager.Session) -> Unit,
) {
    // A blank field sets the error and returns without launching anything, so no request is sent.
    if (loginUsername.value.isBlank() || loginPassword.value.isBlank()) {
        // Only the error text changes here, so loading and status keep their current values.
        error.value = "يرجى إدخال اسم المستخدم وكلمة المرور."
        return
    }
    // loginRequest also receives the scope itself along with all the shared states.
    scope.launch {
        loginRequest(
            loading, error, status, client,
            pendingVerification, loginUsername, loginPassword, scope,
            context, onLoginSuccess
        )
    }
}

/**
 * Guards verifyRequest: a code that is too short sets the error and returns without launching, and
 * otherwise one coroutine is launched per click with the shared states, the scope and the context.
 */
private fun verifyClicked(
    scope: CoroutineScope,
    verificationCode: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    client: FenlalorCloudClient,
    pendingVerification: MutableState<VerificationRequest?>,
    status: MutableState<String>,
    verificationCodeRef: MutableState<String>,
    context: Context,
    onLoginSuccess: (SessionManager.Session) -> Unit,
) {
    // The code is trimmed before its length is checked, so " 12 " counts as 2 characters and is
    // rejected. Anything of 4 or more characters after trimming goes to the request.
    if (verificationCode.value.trim().length < 4) {
        error.value = "أدخل رمز التفعيل الصحيح."
        return
    }
    scope.launch {
        verifyRequest(
            loading, error, client, pendingVerification, status,
            verificationCode, scope, verificationCodeRef, context, onLoginSuccess
        )
    }
}

/**
 * Checks the registration form on the calling thread, then launches registerRequest with every
 * field state, including the phone and confirmation fields, plus selectedTab.
 */
private fun registerClicked(
    scope: CoroutineScope,
    regName: MutableState<String>,
    regUsername: MutableState<String>,
    regEmail: MutableState<String>,
    regPassword: MutableState<String>,
    error: MutableState<String>,
    regPw2: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    client: FenlalorCloudClient,
    pendingVerification: MutableState<VerificationRequest?>,
    regPhone: MutableState<String>,
    context: Context,
    onLoginSuccess: (SessionManager.Session) -> Unit,
    selectedTab: MutableState<Int>,
) {
    // The checks run in order and stop at the first failure, so only one error shows at a time.
    // The phone field is not required here, and the confirmation field is only checked by the
    // match test below.
    if (regName.value.isBlank() || regUsername.value.isBlank()
        || regEmail.value.isBlank() || regPassword.value.isBlank()
    ) {
        error.value = "يرجى ملء الاسم واسم المستخدم والبريد الإلكتروني وكلمة المرور."
        return
    }
    // Length is counted on the untrimmed password, so spaces count. "12345" (5) is rejected and
    // "12345 " (6) passes.
    if (regPassword.value.length < 6) {
        error.value = "كلمة المرور يجب أن تكون 6 أحرف على الأقل."
        return
    }
    // The comparison is exact and untrimmed, so "secret1" and "secret1 " do not match.
    if (regPassword.value != regPw2.value) {
        error.value = "كلمتا المرور غير متطابقتين."
        return
    }
    scope.launch {
        registerRequest(
            loading, error, status, client,
            pendingVerification, regName, regUsername, regEmail,
            regPhone, regPassword, regPw2, scope,
            context, onLoginSuccess, selectedTab
        )
    }
}

/**
 * Launches quickLoginRequest with the login field states, the context and the error state it can
 * write to.
 */
private fun quickLogin(
    scope: CoroutineScope,
    onLoginSuccess: (SessionManager.Session) -> Unit,
    loginUsername: MutableState<String>,
    loginPassword: MutableState<String>,
    loginEmail: MutableState<String>,
    loginFullName: MutableState<String>,
    error: MutableState<String>,
    context: Context,
) {
    // Unlike the other handlers, this one launches with no input validation.
    scope.launch {
        quickLoginRequest(
            onLoginSuccess, loginUsername, loginPassword,
            loginEmail, loginFullName, error, context
        )
    }
}
