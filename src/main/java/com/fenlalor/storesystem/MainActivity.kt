package com.fenlalor.storesystem

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.screens.ActivationGateScreen
import com.fenlalor.storesystem.ui.screens.LoginScreen
import com.fenlalor.storesystem.ui.screens.MainShell
import com.fenlalor.storesystem.ui.theme.FenlalorBrandBadge
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorTheme
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState

class MainActivity : ComponentActivity() {

    /**
     * Backed by Compose state, so a payload that arrives in onNewIntent recomposes the login
     * screen while it is showing. An empty value means nothing is pending, and the login screen
     * clears it through onIncomingGooglePayloadConsumed.
     */
    private var incomingGooglePayload: String by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures are swallowed so that a theme or startup problem cannot stop the activity from
        // drawing. Both calls run before setContent.
        runCatching { FenlalorThemeState.init(this) }
        // Reading the launch intent before composition puts a cold-start payload in state by the
        // time LoginScreen first composes.
        runCatching { handleIncomingIntent(intent) }
        setContent {
            FenlalorTheme {
                val sessionState = remember {
                    // Remembered once per composition, so later recompositions do not reload the
                    // saved session. If loading throws, a default UserSessionState is used
                    // instead, which sends the user to login.
                    mutableStateOf(runCatching { SyncCoordinator.loadSavedSession(this) }.getOrElse { UserSessionState() })
                }
                // النظام المحلي + نظام التفعيل: مراقبة حالة الترخيص وتحديث الواجهة فوراً عند التفعيل/التجديد
                val licenseRefreshTick = com.fenlalor.storesystem.data.local.LicenseTrialManager.licenseChangedTick.collectAsState()
                val licenseStatusState = remember {
                    // Initial license evaluation. If it throws, the default DeviceLicenseStatus is
                    // used.
                    mutableStateOf(runCatching { com.fenlalor.storesystem.data.local.LicenseTrialManager.evaluate(this) }.getOrElse { com.fenlalor.storesystem.data.local.DeviceLicenseStatus() })
                }
                // Set to true from the "use local work" actions in the login screen and the shell.
                // The gate's callbacks reset it.
                val showActivationGate = remember { mutableStateOf(false) }
                // Runs once at start and again each time LicenseTrialManager bumps its tick. An
                // activation or renewal made elsewhere therefore replaces the status immediately.
                LaunchedEffect(licenseRefreshTick.value) {
                    licenseStatusState.value = com.fenlalor.storesystem.data.local.LicenseTrialManager.evaluate(this@MainActivity)
                }
                // التحقّق التلقائي من انتهاء التجربة كل 30 ثانية طالما الجهاز غير مفعّل،
                // حتى تظهر شاشة التفعيل فوراً عند انتهائها والتطبيق مفتوح
                LaunchedEffect(licenseStatusState.value.isLicensed) {
                    // Polls only while unlicensed. Once evaluation reports isLicensed, the loop
                    // ends. The effect is keyed on isLicensed, so a later change back restarts
                    // polling. A trial that ends just after a check is noticed within about 30
                    // seconds.
                    while (!licenseStatusState.value.isLicensed) {
                        kotlinx.coroutines.delay(30_000)
                        licenseStatusState.value = com.fenlalor.storesystem.data.local.LicenseTrialManager.evaluate(this@MainActivity)
                    }
                }
                // ربط المزامنة مع جلسة الخادم: تشغيل المزامنة الفورية طالما الجهاز مفعّل ومربوط بخادم،
                // وإيقافها عند تسجيل الخروج أو عند انتهاء التجربة المحلية
                val isCloudSession = sessionState.value.isCloud
                // Restarts whenever login state, cloud mode, tenant or expiry changes, and
                // recomputes whether sync should run.
                LaunchedEffect(sessionState.value.isLoggedIn, isCloudSession, sessionState.value.tenantId, licenseStatusState.value.isExpired) {
                    // For example, a logged-in cloud session with an unexpired license starts the
                    // loop. Logging out, switching to a local session or the trial expiring stops
                    // it.
                    val active = sessionState.value.isLoggedIn && isCloudSession && !licenseStatusState.value.isExpired
                    if (active) SyncCoordinator.startForegroundLoop(this@MainActivity) else SyncCoordinator.stopForegroundLoop()
                }

                // شاشة القفل بالرقم السري (إن كان مفعّلاً في الإعدادات)
                val prefs = remember { getSharedPreferences("fenlalor_ui", MODE_PRIVATE) }
                // Read again on every recomposition rather than remembered. The lock counts as
                // enabled only when the flag is set and the stored code has at least four
                // characters, so a stored code "123" leaves the app unlocked.
                val pinEnabled = runCatching { prefs.getBoolean("app_pin_enabled", false) && (prefs.getString("app_pin_code", "")?.length ?: 0) >= 4 }.getOrDefault(false)
                // The initial value comes from the first composition only. Once unlocked, the app
                // stays unlocked for the life of this composition even if pinEnabled is re-read.
                val pinUnlocked = remember { mutableStateOf(!pinEnabled) }
                val pinInput = remember { mutableStateOf("") }
                val pinError = remember { mutableStateOf(false) }
                // While locked, this screen replaces all other content, including the activation
                // gate and login.
                if (!pinUnlocked.value) {
                    Box(modifier = Modifier.fillMaxSize().background(FenlalorColors.bgDeep).padding(24.dp), contentAlignment = Alignment.Center) {
                        FenlalorHeroCard(accent = FenlalorColors.gold) {
                            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                FenlalorBrandBadge(size = 76.dp, cornerRadius = 22.dp, glow = true)
                                Text("Fenlalor Online — محمية برقم سري", color = FenlalorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                Text("أدخل الرقم السري للمتابعة إلى لوحة التحكم", color = FenlalorColors.textMuted, fontSize = 12.sp)
                                // Edits are accepted only when the whole text is at most 6 digits.
                                // Otherwise the field keeps its previous value. Any accepted edit
                                // clears the error flag.
                                FenlalorTextField(value = pinInput.value, onValueChange = { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) { pinInput.value = it; pinError.value = false } }, placeholder = { Text("••••••") }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword), isError = pinError.value)
                                if (pinError.value) Text("الرقم السري غير صحيح، حاول مرة أخرى", color = FenlalorColors.rose, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // The stored code is read again on each tap and compared exactly.
                                // On a match the lock opens and the typed digits are discarded;
                                // otherwise the error message shows.
                                FenlalorPrimaryButton(text = "فتح المنظومة", onClick = {
                                    val saved = prefs.getString("app_pin_code", "") ?: ""
                                    if (pinInput.value == saved) { pinUnlocked.value = true; pinInput.value = "" } else pinError.value = true
                                }, modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                } else {
                // The gate takes priority over login, so an expired license blocks even a user who
                // is already logged in.
                if (licenseStatusState.value.isExpired || showActivationGate.value) {
                    // onContinueOffline closes the gate only while the license is not expired.
                    // With an expired license, only onLicensed or onLoggedIn can leave this
                    // screen.
                    ActivationGateScreen(
                        status = licenseStatusState.value,
                        session = sessionState.value,
                        serverUsername = sessionState.value.username,
                        serverBaseUrl = FenlalorCloudClient.normalizeBaseUrl(sessionState.value.baseUrl),
                        licenseExpired = licenseStatusState.value.isExpired,
                        onLicensed = { updatedStatus ->
                            licenseStatusState.value = updatedStatus
                            // بعد امتلاك مفتاح صالح: الخروج من شاشة التفعيل
                            showActivationGate.value = false
                        },
                        onLoggedIn = { newSession, updatedStatus ->
                            sessionState.value = newSession
                            licenseStatusState.value = updatedStatus
                            showActivationGate.value = false
                        },
                        onContinueOffline = {
                            // متابعة العمل (داخل فترة التجربة فقط)
                            if (!licenseStatusState.value.isExpired) showActivationGate.value = false
                        },
                    )
                } else if (!sessionState.value.isLoggedIn) {
                    // Shown when the session is not logged in. A successful login replaces the
                    // session, which moves the UI on to MainShell and lets the sync effect
                    // re-evaluate.
                    LoginScreen(
                        initialSession = sessionState.value,
                        incomingGooglePayload = incomingGooglePayload,
                        onIncomingGooglePayloadConsumed = { incomingGooglePayload = "" },
                        currentLicenseStatus = licenseStatusState.value,
                        onUseLocalWork = { showActivationGate.value = true },
                        onLoggedIn = { newSession -> sessionState.value = newSession },
                    )
                } else {
                    // key() بعوامل الجلسة الجوهرية (الحساب/السيرفر/التوكن) يعيد تكوين الشريط
                    // فور انقلاب الجلسة (محلي↔سحابي) ويجبر تحميل الشاشة الحالية من الجلسة الجديدة
                    key(
                        sessionState.value.isCloud,
                        sessionState.value.tenantId,
                        sessionState.value.username,
                        sessionState.value.token,
                    ) {
                    // Wrapped in key() on account, tenant, server mode and token, so a session
                    // switch rebuilds the shell instead of reusing state from the previous
                    // account.
                    MainShell(
                        session = sessionState.value,
                        licenseStatus = licenseStatusState.value,
                        onUseLocalWork = { showActivationGate.value = true },
                        onLogout = {
                            // جلسة خروج جديدة مع الاحتفاظ باسم الحساب الأخير وعنوان الخادم
                            SyncCoordinator.resetForLogout()
                            FenlalorCloudClient.clearCookies()
                            val cleared = UserSessionState(
                                isLoggedIn = false,
                                username = sessionState.value.username,
                                baseUrl = FenlalorCloudClient.normalizeBaseUrl(sessionState.value.baseUrl),
                            )
                            SyncCoordinator.saveSession(this@MainActivity, cleared)
                            sessionState.value = cleared
                        },
                    )
                    } // نهاية key() — إعادة تكوين عند تغيّر الجلسة الجوهرية
                }
                } // نهاية فحص شاشة القفل بالرقم السري
            }
        }
    }

    /**
     * Used when the activity receives a new intent while it already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one later reads of intent return, and the payload is
        // then picked up the same way as at launch.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val data: Uri = intent?.data ?: return
        if (data.scheme.equals("fenlalor", ignoreCase = true) && data.host.equals("auth", ignoreCase = true)) {
            val payload = data.getQueryParameter("payload").orEmpty()
            if (payload.isNotBlank()) incomingGooglePayload = payload
        }
    }
}
