package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.CloudLoginResult
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import com.fenlalor.storesystem.ui.theme.FenlalorBrandBadge
import com.fenlalor.storesystem.ui.theme.StatusPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(
    initialSession: UserSessionState,
    incomingGooglePayload: String = "",
    onConsumeGooglePayload: () -> Unit = {},
    licenseStatus: DeviceLicenseStatus? = null,
    onActivateClick: () -> Unit = {},
    onAuthenticated: (UserSessionState) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cloud = remember { FenlalorCloudClient() }

    val loginTab = remember { mutableIntStateOf(0) } // 0 = company, 1 = branch user, 2 = management account

    // حالة حقول تسجيل الدخول
    val serverUrl = remember { mutableStateOf(FenlalorCloudClient.normalizeBaseUrl(initialSession.baseUrl)) }
    val serverEditing = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf(initialSession.username) }
    val password = remember { mutableStateOf("") }
    val rememberMe = remember { mutableStateOf(false) }

    val adminUsername = remember { mutableStateOf("admin") }

    val cloudEmail = remember { mutableStateOf("") }
    val cloudPassword = remember { mutableStateOf("") }

    val licenseKey = remember { mutableStateOf("") }
    val deviceCode = remember { mutableStateOf("") }
    val pairingCode = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    val showSecret = remember { mutableStateOf(false) }
    val recoveryEmail = remember { mutableStateOf("") }
    val pinCode = remember { mutableStateOf("") }

    val busy = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val infoMsg = remember { mutableStateOf("") }

    // Stores the cloud session, then hands it to the caller.
    fun finishCloudAuth(result: CloudLoginResult) {
        busy.value = true
        errorMsg.value = ""
        infoMsg.value = ""
        scope.launch {
            withContext(Dispatchers.IO) {
                android.util.Log.d("FenlalorMobile", "[AUTH_DIAG][${System.currentTimeMillis()}] cloud finish base=${result.baseUrl}")
                context.fenlalorSession.saveBaseUrl(result.baseUrl)
                serverUrl.value = result.baseUrl
                cloud.setBaseUrl(result.baseUrl)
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
            busy.value = false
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

    // Exchanges a returned Google sign-in payload on the server, then finishes the login.
    LaunchedEffect(incomingGooglePayload) {
        if (incomingGooglePayload.isBlank()) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) { exchangeGooglePayload(cloud, incomingGooglePayload) }
        onConsumeGooglePayload()
        if (result.ok) {
            finishCloudAuth(result)
        } else {
            errorMsg.value = result.error.ifBlank { "تعذر إكمال تسجيل الدخول بحساب Google." }
        }
    }

    val isLight = FenlalorThemeState.isLightMode()
    val navyGradient = Brush.verticalGradient(listOf(FenlalorColors.bgDeep, FenlalorColors.bgSurface, FenlalorColors.bgDeep))
    val gold = FenlalorColors.gold
    val cyan = FenlalorColors.cyan

    Box(
        modifier = Modifier.fillMaxSize().background(navyGradient),
        contentAlignment = Alignment.TopStart
    ) {

        Canvas(modifier = Modifier.fillMaxSize()) {
            drawLoginBackdrop(gold, isLight, cyan, this)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(10.dp))

            // شعار رسمي مع إطار.
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .background(
                        FenlalorColors.gold.copy(alpha = 0.10f),
                        RoundedCornerShape(32.dp)
                    )
                    .border(1.dp, FenlalorColors.gold.copy(alpha = 0.28f), RoundedCornerShape(32.dp)),
                contentAlignment = Alignment.Center
            ) {
                FenlalorBrandBadge(size = 90.dp, cornerRadius = 26.dp, elevated = true)
            }

            Spacer(Modifier.height(14.dp))
            Text("Fenlalor Online", color = FenlalorColors.goldSoft, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(2.dp))
            Text("منظومة الديب السحابية", color = FenlalorColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(4.dp))
            Text("الإصدار العالمي v6.3.0 • مبيعات، صيانة، شحن ومزامنة فورية", color = FenlalorColors.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            StatusPill(text = "FENLALOR ONLINE v6.3.0 • cloud.example", color = FenlalorColors.gold)

            // شارة فترة التجربة/الترخيص لكل جهاز.
            if (licenseStatus != null) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (licenseStatus.isLicensed) FenlalorColors.emerald.copy(alpha = 0.16f) else FenlalorColors.cyan.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, (if (licenseStatus.isLicensed) FenlalorColors.emerald else FenlalorColors.cyan).copy(alpha = 0.5f)),
                    modifier = Modifier.clickable { onActivateClick() }
                ) {
                    val badgeText = if (licenseStatus.isLicensed) {
                        "✓ حساب مفعّل بالكامل (${licenseStatus.serialMasked.ifBlank { "PRO" }})"
                    } else {
                        "🎁 تجربة مجانية (3 أيام): ${licenseStatus.remainingTextAr} • تفعيل"
                    }
                    Text(
                        badgeText,
                        color = if (licenseStatus.isLicensed) FenlalorColors.emerald else FenlalorColors.cyan,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = FenlalorColors.cardBg.copy(alpha = 0.97f)),
                elevation = CardDefaults.cardElevation(defaultElevation = if (isLight) 10.dp else 4.dp),
                border = BorderStroke(1.dp, if (isLight) FenlalorColors.borderSubtle else Color.White.copy(alpha = 0.10f))
            ) {
 LoginCardContent(scope, cloud, context, onAuthenticated, loginTab, errorMsg, infoMsg, recoveryEmail, username, password, rememberMe, serverUrl, serverEditing, busy, pinCode, cloudEmail, cloudPassword, deviceCode, licenseKey, pairingCode, showSecret, otpCode, adminUsername)
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "FENLALOR SYSTEM • محمي بعزل كامل لبيانات كل تاجر",
                color = FenlalorColors.textMuted.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
    }
}

@Composable
fun ColumnScope.LoginCardContent(scope: CoroutineScope, client: FenlalorCloudClient, context: Context, onAuthenticated: (UserSessionState) -> Unit, loginTab: MutableIntState, errorMsg: MutableState<String>, infoMsg: MutableState<String>, recoveryEmail: MutableState<String>, username: MutableState<String>, password: MutableState<String>, rememberMe: MutableState<Boolean>, serverUrl: MutableState<String>, serverEditing: MutableState<Boolean>, busy: MutableState<Boolean>, pinCode: MutableState<String>, cloudEmail: MutableState<String>, cloudPassword: MutableState<String>, deviceCode: MutableState<String>, licenseKey: MutableState<String>, pairingCode: MutableState<String>, showSecret: MutableState<Boolean>, otpCode: MutableState<String>, adminUsername: MutableState<String>) {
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

    if (serverEditing.value) {
        AppTextField(
            value = serverUrl.value,
            onValueChange = { serverUrl.value = it; errorMsg.value = "" },
            label = "رابط الخادم السحابي",
            leadingIcon = { Icon(Icons.Default.Link, contentDescription = null, tint = FenlalorColors.cyan) }
        )
        Spacer(Modifier.height(8.dp))
    }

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

    AppPrimaryButton(
        text = if (busy.value) "جاري التحقق..." else "دخول آمن لأدوات الموظف",
        enabled = !busy.value && cloudEmail.value.isNotBlank() && cloudPassword.value.isNotBlank(),
        onClick = {
            val emailOrPhone = cloudEmail.value.trim()
            val phoneLookalike = !emailOrPhone.any { it.isLetter() || it == '@' }
            val validLoginInput = emailOrPhone.isNotEmpty() && (emailOrPhone.contains("@") || !phoneLookalike)
            when {
                !validLoginInput -> errorMsg.value = "أدخل بريداً إلكترونياً صالحاً قبل المتابعة."
                companyAccountTab -> scope.launch {
                    errorMsg.value = ""
                    infoMsg.value = ""
                    runRemoteCompanyLogin(context, client, onAuthenticated, emailOrPhone, cloudPassword.value)
                }
                password.value.isBlank() -> {
                    errorMsg.value = "أدخل الرقم السري (الذي زوّدك عليه مدير الفرع)."
                }
                else -> { busy.value = true; errorMsg.value = ""; infoMsg.value = ""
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
                            username = cloudEmail.value.trim(),
                            displayName = cloudEmail.value.trim().substringBefore("@"),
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
AppSecondaryButton(text = "جلب البيانات واستخدام رابط مرجعي", onClick = {
        serverEditing.value = !serverEditing.value
        errorMsg.value = ""
        if (serverEditing.value) infoMsg.value = "اضغط جلب البيانات لقراءة إعدادات الفرع من الخادم السحابي."
    })

    Spacer(Modifier.height(6.dp))
    TextButton(onClick = {
        infoMsg.value = ""
        errorMsg.value = "الدخول السحابي مخصص لإدارة الشركة فقط. موظفو الفرع يستخدمون أجهزة الكاشير دون ربط حسابي سحابي على 4: الاستوديو."
    }) {
        Text("الأدمن الرئيسي عند الحاجة للوصول الطارئ", color = FenlalorColors.gold, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

private suspend fun runRemoteCompanyLogin(
    context: Context,
    cloud: FenlalorCloudClient,
    onAuthenticated: (UserSessionState) -> Unit,
    identifier: String,
    password: String
) {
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
