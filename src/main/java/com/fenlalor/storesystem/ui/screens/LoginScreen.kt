/*
 * Draws the sign-in screen and runs its three entry paths: cloud login, cloud registration
 * confirmed by an emailed code, and local login under a chosen role. LoginScreen owns all the form
 * state as remembered Compose state and passes it by position to LoginCardContent.
 * LoginCardContent draws the tab picked by the tab index and launches the submit helpers on one
 * shared coroutine scope. A busy flag and a pair of error and success messages are written by
 * click handlers, by the Google return effect and by finishCloudAuth, and are read back by the
 * banners and buttons. A cloud result that succeeds goes through finishCloudAuth, which builds the
 * session, tries auto-activation on the IO dispatcher and only then calls the login callback.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.OfflinePin
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.CloudLoginResult
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.ui.theme.FenlalorBrandBadge
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import com.fenlalor.storesystem.ui.theme.StatusPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable for the screen. Form values survive recomposition only through remember, so
 * they are lost if this composable leaves the composition. The caller supplies the Google payload
 * and clears it through onIncomingGooglePayloadConsumed. onLoggedIn receives the finished session
 * from the cloud paths and from the local path.
 */
@Composable
fun LoginScreen(
    initialSession: UserSessionState,
    incomingGooglePayload: String = "",
    onIncomingGooglePayloadConsumed: () -> Unit = {},
    currentLicenseStatus: DeviceLicenseStatus? = null,
    onUseLocalWork: () -> Unit = {},
    onLoggedIn: (UserSessionState) -> Unit
) {
    // Taken from the composition and passed down to the browser launch, the toast and the submit
    // helpers.
    val context = LocalContext.current
    // One scope shared by every launch on this screen. Work started in it is cancelled only when
    // LoginScreen leaves the composition, not when the user switches tabs.
    val scope = rememberCoroutineScope()
    // Remembered so the same client instance serves the Google effect and every submit for the
    // life of this composable.
    val cloud = remember { FenlalorCloudClient() }

    // Any value other than 0 or 1 falls into the card's final else branch, so the offline tab is
    // what appears for 2 and for anything above it.
    val loginTab = remember { mutableIntStateOf(0) } // 0 = cloud login, 1 = new account, 2 = local

    // حالة حقول تسجيل الدخول
    val serverUrl = remember { mutableStateOf(FenlalorCloudClient.normalizeBaseUrl(initialSession.baseUrl)) }
    // Arrives in the card as serverExpanded. It starts false, so the URL field stays hidden until
    // the user taps the edit button.
    val serverEditing = remember { mutableStateOf(false) }
    // Prefilled from the incoming session. The same state backs both the cloud login field and the
    // local username field, so text typed on one tab shows up on the other.
    val username = remember { mutableStateOf(initialSession.username) }
    // Always starts empty, even when the username is restored. Like the username, it is shared by
    // the cloud tab and the offline tab.
    val password = remember { mutableStateOf("") }
    // Passed positionally as passwordVisible, so it drives the eye toggle and password masking
    // rather than any remember option.
    val rememberMe = remember { mutableStateOf(false) }

    // Becomes offlineRole in the card. The starting value "admin" matches the first role key, so
    // the admin card starts out selected.
    val adminUsername = remember { mutableStateOf("admin") }

    // Bound to the registration form's full-name field through the positional call below.
    val cloudEmail = remember { mutableStateOf("") }
    // Bound to the registration form's username field.
    val cloudPassword = remember { mutableStateOf("") }

    // Bound to the registration email field. deviceCode, the line below, becomes the phone field.
    val licenseKey = remember { mutableStateOf("") }
    val deviceCode = remember { mutableStateOf("") }
    // Bound to the new-password field. otpCode, further down, becomes the confirm-password field.
    val pairingCode = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    // Drives masking of both registration password fields at once.
    val showSecret = remember { mutableStateOf(false) }
    // Arrives as verificationEmail. While this is non-blank, the register tab shows the code-entry
    // step instead of the form.
    val recoveryEmail = remember { mutableStateOf("") }
    // Arrives as verificationCode. Input to this field is cut to its first 6 characters.
    val pinCode = remember { mutableStateOf("") }

    // One flag shared by every tab. It puts all primary buttons into their loading look and
    // disables the Google button.
    val busy = remember { mutableStateOf(false) }
    // Shown in the red banner whenever it is not blank. A string of only spaces keeps the banner
    // hidden.
    val errorMsg = remember { mutableStateOf("") }
    // Shown in the green banner. finishCloudAuth clears the error before it sets this, so on that
    // path only one banner is visible.
    val infoMsg = remember { mutableStateOf("") }

    // Reads a returned Google sign-in payload, then finishes the login.
    LaunchedEffect(incomingGooglePayload) {
        // A blank payload is the idle state. The effect also runs once on first composition with
        // the default empty string and stops here.
        if (incomingGooglePayload.isBlank()) return@LaunchedEffect
        // Parsing runs on the IO dispatcher so the main thread is not blocked while the effect
        // waits for the result.
        val result = withContext(Dispatchers.IO) { parseGooglePayload(cloud, incomingGooglePayload) }
        // Reported before the result is used and on both outcomes. If the caller then resets the
        // payload to blank, the key change restarts this effect, which exits at the blank check.
        onIncomingGooglePayloadConsumed()
        if (result.ok) {
            // Handed the screen's remembered scope, not this effect's coroutine. The job that
            // finishCloudAuth launches therefore keeps running if a new payload restarts the
            // effect.
            finishCloudAuth(scope, busy, infoMsg, errorMsg, context, onLoggedIn, serverUrl, cloud, result)
        } else {
            // The server's error text wins. The fixed fallback is used only when the result
            // carries a blank error.
            errorMsg.value = result.error.ifBlank { "تعذر إكمال تسجيل الدخول بحساب Google." }
        }
    }

    // Inverted below to become drawBackgroundGlow's isDark argument, and used again for the card's
    // elevation and border.
    val isLight = FenlalorThemeState.isLightMode
    // Runs top to bottom from the deep tone to the surface tone and back, so the middle of the
    // screen is lighter than both edges.
    val navyGradient = Brush.verticalGradient(listOf(FenlalorColors.bgDeep, FenlalorColors.bgSurface, FenlalorColors.bgDeep))
    val gold = FenlalorColors.gold
    val cyan = FenlalorColors.cyan

    Box(
        modifier = Modifier.fillMaxSize().background(navyGradient),
        contentAlignment = Alignment.TopStart
    ) {

        // Declared first in the Box, so the glow is drawn behind the scrolling column.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawBackgroundGlow(gold, !isLight, cyan)
        }

        // The inset paddings come before verticalScroll, so the scroll viewport sits inside the
        // status bar, the navigation bar and the keyboard. The inner padding comes after it and
        // applies to the scrolled content. imePadding shrinks the viewport while the keyboard is
        // open, so fields lower down can still be scrolled into view.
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
                // A 90dp badge inside the 108dp frame leaves 9dp of gold tint showing on every
                // side.
                FenlalorBrandBadge(size = 90.dp, cornerRadius = 26.dp, elevated = true)
            }

            Spacer(Modifier.height(14.dp))
            Text("Fenlalor Online", color = FenlalorColors.goldSoft, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(2.dp))
            Text("منظومة الديب السحابية", color = FenlalorColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(4.dp))
            Text("الإصدار العالمي v6.3.0 • مبيعات، صيانة، شحن ومزامنة فورية", color = FenlalorColors.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            // Fixed text. It does not follow the server URL the user edits below.
            StatusPill(text = "FENLALOR ONLINE v6.3.0 • cloud.example", color = FenlalorColors.gold)

            // شارة فترة التجربة/الترخيص لكل جهاز.
            if (currentLicenseStatus != null) {
                Spacer(Modifier.height(8.dp))
                // Tapping the badge calls onUseLocalWork in both states, licensed or trial.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (currentLicenseStatus.isLicensed) FenlalorColors.emerald.copy(alpha = 0.16f) else FenlalorColors.cyan.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, (if (currentLicenseStatus.isLicensed) FenlalorColors.emerald else FenlalorColors.cyan).copy(alpha = 0.5f)),
                    modifier = Modifier.clickable { onUseLocalWork() }
                ) {
                    // A blank masked serial is shown as "PRO". In the trial text the day count is
                    // fixed, and only remainingTextAr comes from the status.
                    val badgeText = if (currentLicenseStatus.isLicensed) {
                        "✓ حساب مفعّل بالكامل (${currentLicenseStatus.serialMasked.ifBlank { "PRO" }})"
                    } else {
                        "🎁 تجربة مجانية (3 أيام): ${currentLicenseStatus.remainingTextAr} • تفعيل"
                    }
                    Text(
                        badgeText,
                        color = if (currentLicenseStatus.isLicensed) FenlalorColors.emerald else FenlalorColors.cyan,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Light mode gets more elevation (10dp against 4dp) and a themed border. Dark mode
            // uses a faint white border instead.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = FenlalorColors.cardBg.copy(alpha = 0.97f)),
                elevation = CardDefaults.cardElevation(defaultElevation = if (isLight) 10.dp else 4.dp),
                border = BorderStroke(1.dp, if (isLight) FenlalorColors.borderSubtle else Color.White.copy(alpha = 0.10f))
            ) {
 // Arguments bind by position, so the names change on the way in. infoMsg becomes successMessage,
 // recoveryEmail verificationEmail, rememberMe passwordVisible, serverEditing serverExpanded, busy
 // isLoading and pinCode verificationCode. cloudEmail becomes fullName, cloudPassword newUsername,
 // deviceCode phone, licenseKey email, pairingCode newPassword, showSecret newPasswordVisible,
 // otpCode confirmPassword and adminUsername offlineRole.
 LoginCardContent(scope, cloud, context, onLoggedIn, loginTab, errorMsg, infoMsg, recoveryEmail, username, password, rememberMe, serverUrl, serverEditing, busy, pinCode, cloudEmail, cloudPassword, deviceCode, licenseKey, pairingCode, showSecret, otpCode, adminUsername)
            }

            Spacer(Modifier.height(16.dp))
            // Fixed footer text that is not tied to any state.
            Text(
                "FENLALOR SYSTEM • محمي بعزل كامل لبيانات كل تاجر",
                color = FenlalorColors.textMuted.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Declared on ColumnScope so it can be called directly inside the Card's content lambda. It reads
 * and writes only the state holders passed in and keeps no state of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.LoginCardContent(
    scope: CoroutineScope,
    client: FenlalorCloudClient,
    context: Context,
    onLoggedIn: (UserSessionState) -> Unit,
    selectedTab: MutableIntState,
    errorMessage: MutableState<String>,
    successMessage: MutableState<String>,
    verificationEmail: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    serverExpanded: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    verificationCode: MutableState<String>,
    fullName: MutableState<String>,
    newUsername: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    newPassword: MutableState<String>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    offlineRole: MutableState<String>
) {
    Column(modifier = Modifier.padding(18.dp)) {
        // ── Segmented tabs ──
        val tabs = listOf("دخول سحابي", "حساب جديد", "محلي بدون نت")
        // Switching tabs clears both banners. Leaving the register tab also clears the
        // verification email, so on return the form shows again instead of the code step. Tapping
        // the register tab while on it keeps the code step.
        FenlalorSegmentedTabs(tabs, selectedTab.intValue, { selectedTab.intValue = it; errorMessage.value = ""; successMessage.value = ""; if (it != 1) verificationEmail.value = "" }, Modifier.padding(0.dp), false)
        Spacer(Modifier.height(10.dp))

        // Error / Success messages
        AnimatedVisibility(visible = errorMessage.value.isNotBlank()) {
            // Visibility follows isNotBlank on the message, so setting the message to "" is how
            // callers hide this banner.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                color = FenlalorColors.rose.copy(alpha = 0.14f),
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, FenlalorColors.rose.copy(alpha = 0.45f))
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = FenlalorColors.rose, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(errorMessage.value, color = FenlalorColors.rose, fontSize = 12.5.sp, lineHeight = 18.sp)
                }
            }
        }
        // Uses the same visibility rule as the error banner. When both messages are set, both
        // banners stack with the error on top.
        AnimatedVisibility(visible = successMessage.value.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                color = FenlalorColors.emerald.copy(alpha = 0.14f),
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, FenlalorColors.emerald.copy(alpha = 0.45f))
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.CloudDone, contentDescription = null, tint = FenlalorColors.emerald, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(successMessage.value, color = FenlalorColors.emerald, fontSize = 12.5.sp, lineHeight = 18.sp)
                }
            }
        }

        // ── Login tab ──
        if (selectedTab.intValue == 0) {
            // Writes the shared username state that the offline tab also shows.
            FenlalorTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم المستخدم أو البريد الإلكتروني") }, leadingIcon = { Icon(Icons.Rounded.PersonOutline, null) })
            Spacer(Modifier.height(10.dp))
            FenlalorTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("كلمة المرور") },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { Icon(Icons.Rounded.Lock, null) },
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(if (passwordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, contentDescription = null, tint = FenlalorColors.textMuted)
                    }
                },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // Server URL row
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("الخادم: ${FenlalorCloudClient.normalizeBaseUrl(serverUrl.value).removePrefix("https://")}", color = FenlalorColors.textMuted, fontSize = 11.sp)
                // Only toggles the editor's visibility. Hiding it keeps whatever was typed.
                TextButton(onClick = { serverExpanded.value = !serverExpanded.value }) {
                    Text(if (serverExpanded.value) "إخفاء" else "تعديل السيرفر", color = FenlalorColors.gold, fontSize = 11.5.sp)
                }
            }
            AnimatedVisibility(visible = serverExpanded.value) {
                Column {
                    // Stores raw input. Normalization happens at each point of use: here for
                    // display, in finishCloudAuth and in the Google launch.
                    FenlalorTextField(serverUrl.value, { serverUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("رابط السيرفر السحابي") }, leadingIcon = { Icon(Icons.Rounded.Language, null) })
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // The only check before sending is that both fields are non-blank. Busy is set and
            // both banners are cleared in the click itself, before the launch, so the loading look
            // appears at once.
            FenlalorPrimaryButton(
                text = "تسجيل الدخول والمزامنة الفورية",
                onClick = {
                    if (username.value.isBlank() || password.value.isBlank()) { errorMessage.value = "أدخل اسم المستخدم/البريد وكلمة المرور"; return@FenlalorPrimaryButton }
                    isLoading.value = true; errorMessage.value = ""; successMessage.value = ""
                    scope.launch { submitCloudLogin(isLoading, errorMessage, successMessage, client, serverUrl, username, password, scope, context, onLoggedIn) }
                },
                leadingIcon = Icons.Rounded.CloudSync,
                loading = isLoading.value,
                modifier = Modifier.fillMaxWidth()
            )
            // The same divider appears under the login button and under the register button.
            OrDivider()
            // The same browser launch is used on the register tab. Both use the current server
            // URL.
            GoogleAuthPillButton(
                text = "المتابعة باستخدام حساب Google",
                enabled = !isLoading.value,
                onClick = { launchGoogleBrowser(context, errorMessage, successMessage, serverUrl) }
            )

        // ── Register tab ──
        } else if (selectedTab.intValue == 1) {
            // Nothing shown here sets this to a non-blank value. Of the calls in this file, only
            // submitRegistration and submitOtpVerification receive this state, besides the back
            // button and the tab switch that clear it.
            if (verificationEmail.value.isNotBlank()) {
                // Verification step
                Text("تأكيد البريد الإلكتروني", color = FenlalorColors.goldSoft, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("أدخل رمز التفعيل المكون من 6 أرقام المرسل إلى ${verificationEmail.value}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // take(6) drops any characters past the sixth, including pasted text, so the field
                // never holds more than 6.
                FenlalorTextField(verificationCode.value, { verificationCode.value = it.take(6) }, Modifier.fillMaxWidth(), label = { Text("كود التفعيل (6 أرقام)") }, leadingIcon = { Icon(Icons.Rounded.Pin, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(12.dp))
                // Only the length is checked before sending: exactly 6 characters passes. Unlike
                // cloud login, this click clears the error but leaves the success banner as it is.
                FenlalorPrimaryButton(
                    text = "تفعيل الحساب والدخول الآن",
                    onClick = {
                        if (verificationCode.value.length != 6) { errorMessage.value = "أدخل كود التفعيل المكون من 6 أرقام"; return@FenlalorPrimaryButton }
                        isLoading.value = true; errorMessage.value = ""
                        scope.launch { submitOtpVerification(scope, isLoading, errorMessage, successMessage, client, serverUrl, verificationEmail, verificationCode, context, onLoggedIn) }
                    },
                    leadingIcon = Icons.Rounded.Verified,
                    loading = isLoading.value,
                    buttonColor = FenlalorColors.emerald,
                    textColor = Color.White,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Returns to the form by blanking the email. The form fields keep their values
                // because their states are untouched.
                FenlalorTonalButton("العودة لبيانات التسجيل", { verificationEmail.value = ""; verificationCode.value = ""; errorMessage.value = "" }, Modifier.fillMaxWidth(), FenlalorColors.textMuted)
            } else {
                // Registration form
                FenlalorTextField(fullName.value, { fullName.value = it }, Modifier.fillMaxWidth(), label = { Text("الاسم الكامل / اسم المحل *") }, leadingIcon = { Icon(Icons.Rounded.Badge, null) })
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FenlalorTextField(newUsername.value, { newUsername.value = it }, Modifier.weight(1f), label = { Text("اسم المستخدم *") }, leadingIcon = { Icon(Icons.Rounded.AlternateEmail, null) })
                    // The phone field is optional: the validation below never looks at it.
                    FenlalorTextField(phone.value, { phone.value = it }, Modifier.weight(1f), label = { Text("رقم الهاتف") }, leadingIcon = { Icon(Icons.Rounded.PhoneAndroid, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                }
                Spacer(Modifier.height(8.dp))
                FenlalorTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("البريد الإلكتروني *") }, leadingIcon = { Icon(Icons.Rounded.Email, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Shares one visibility flag with the confirm field. The toggle icon is only
                    // on the confirm field.
                    FenlalorTextField(newPassword.value, { newPassword.value = it }, Modifier.weight(1f), label = { Text("كلمة المرور (6+)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
                    FenlalorTextField(confirmPassword.value, { confirmPassword.value = it }, Modifier.weight(1f), label = { Text("تأكيد كلمة المرور") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = {
                        IconButton(onClick = { newPasswordVisible.value = !newPasswordVisible.value }) { Icon(if (newPasswordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, contentDescription = null, tint = FenlalorColors.textMuted, modifier = Modifier.size(18.dp)) }
                    })
                }
                Spacer(Modifier.height(12.dp))
                // The checks run in order and stop at the first failure, so only one message
                // shows. Example: with a blank name and a five-character password, only the name
                // message appears. The password message shows once the name, username and email
                // are filled.
                FenlalorPrimaryButton(
                    text = "إنشاء الحساب السحابي والمزامنة",
                    onClick = {
                        when {
                            fullName.value.isBlank() -> { errorMessage.value = "الاسم الكامل مطلوب"; return@FenlalorPrimaryButton }
                            newUsername.value.isBlank() -> { errorMessage.value = "اسم المستخدم مطلوب"; return@FenlalorPrimaryButton }
                            email.value.isBlank() -> { errorMessage.value = "البريد الإلكتروني مطلوب"; return@FenlalorPrimaryButton }
                            // Counts characters, so "12345" is rejected and "123456" passes. There
                            // is no check on character kinds.
                            newPassword.value.length < 6 -> { errorMessage.value = "كلمة المرور يجب أن تكون 6 حروف على الأقل"; return@FenlalorPrimaryButton }
                            // Exact string equality: case and trailing spaces both count.
                            newPassword.value != confirmPassword.value -> { errorMessage.value = "كلمة المرور وتأكيدها غير متطابقتين"; return@FenlalorPrimaryButton }
                        }
                        isLoading.value = true; errorMessage.value = ""
                        scope.launch { submitRegistration(scope, isLoading, errorMessage, successMessage, client, serverUrl, fullName, newUsername, email, phone, newPassword, confirmPassword, verificationEmail, context, onLoggedIn) }
                    },
                    leadingIcon = Icons.Rounded.PersonAdd,
                    loading = isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                )
                OrDivider()
                // The quick Google registration opens the same page as the Google sign-in on the
                // login tab.
                GoogleAuthPillButton(
                    text = "التسجيل السريع بحساب Google",
                    enabled = !isLoading.value,
                    onClick = { launchGoogleBrowser(context, errorMessage, successMessage, serverUrl) }
                )
            }

        // ── Offline tab ──
        } else {
            Text("اختر الصلاحية للدخول المحلي السريع:", color = FenlalorColors.textMuted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Role picker: one selectable card per local role
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first item of each pair is stored in offlineRole. The second is only the
                // on-screen label.
                for ((role, label) in listOf("admin" to "مدير النظام", "cashier" to "كاشير", "maintenance" to "فني صيانة")) {
                    // A card is marked selected only when the stored role equals its key exactly.
                    // Any other value leaves all three cards unselected.
                    val selected = offlineRole.value == role
                    Surface(
                        onClick = { offlineRole.value = role },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = if (selected) FenlalorColors.gold.copy(alpha = 0.2f) else FenlalorColors.fieldBg,
                        border = BorderStroke(1.dp, if (selected) FenlalorColors.gold else FenlalorColors.borderSubtle)
                    ) {
                        Text(label, modifier = Modifier.padding(vertical = 10.dp), color = if (selected) FenlalorColors.gold else FenlalorColors.textMuted, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Shares the username state with the cloud tab.
            FenlalorTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم المستخدم المحلي") }, leadingIcon = { Icon(Icons.Rounded.Person, null) })
            Spacer(Modifier.height(8.dp))
            // Masking follows passwordVisible. Its eye icon is only on the cloud tab, so this
            // field keeps the state last set there.
            FenlalorTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("كلمة السر (اختياري لدور كاشير/صيانة)") }, leadingIcon = { Icon(Icons.Rounded.Key, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
            Spacer(Modifier.height(12.dp))
            // No field is checked before launching, so an empty username is passed straight to
            // submitLocalLogin.
            FenlalorPrimaryButton(
                text = "دخول محلي على قاعدة الموبايل",
                onClick = {
                    isLoading.value = true; errorMessage.value = ""
                    scope.launch { submitLocalLogin(context, isLoading, errorMessage, username, offlineRole, serverUrl, onLoggedIn) }
                },
                leadingIcon = Icons.Rounded.OfflinePin,
                loading = isLoading.value,
                buttonColor = FenlalorColors.cyan,
                textColor = FenlalorColors.bgDeep,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// ── حالة الشاشة: قراءة وكتابة القيم المحفوظة ──

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

/**
 * Returns the raw typed value. Callers normalize it themselves.
 */
internal fun getServerUrl(state: MutableState<String>): String = state.value

private fun getShowLocalPassword(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes the banners and buttons that read this state recompose.
 */
private fun setShowLocalPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each of these internal getters returns the holder's current value and does nothing else.
 */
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

/**
 * Used by finishCloudAuth on both branches. Busy is cleared before the session is handed on.
 */
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMsg(state: MutableState<String>): String = state.value

private fun getInfoMsg(state: MutableState<String>): String = state.value

/**
 * An empty string hides the matching banner, because visibility follows isNotBlank.
 */
private fun setErrorMsg(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInfoMsg(state: MutableState<String>, value: String) {
    state.value = value
}

/** Completes a cloud sign-in: builds the session, runs auto-activation off the main thread,
 *  then hands the session on. Without a token or tenant id it reports an error instead. */
internal fun finishCloudAuth(
    scope: CoroutineScope, busy: MutableState<Boolean>, infoMsg: MutableState<String>,
    errorMsg: MutableState<String>, context: Context, onAuthenticated: (UserSessionState) -> Unit,
    serverUrl: MutableState<String>, cloud: FenlalorCloudClient, result: CloudLoginResult
) {
    // Both conditions are required. Example: a token with tenantId 0 goes to the error branch
    // below, as does a positive id with a blank token.
    if (result.token.isNotBlank() && result.tenantId > 0) {
        // The success path runs in a new coroutine, so this function returns right away.
        // Everything below happens later, inside that job.
        scope.launch {
            // Busy and the banners are set inside the coroutine, so they change on its first step
            // rather than at the call site.
            setBusy(busy, true)
            setErrorMsg(errorMsg, "")
            setInfoMsg(infoMsg,
                "\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0628\u0646\u062c\u0627\u062d! \u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0623\u0635\u0646\u0627\u0641 \u0648\u0628\u064a\u0627\u0646\u0627\u062a \u062d\u0633\u0627\u0628\u0643...")
            // Reads the URL when the coroutine runs and normalizes it. The same value goes into
            // the session and into auto-activation.
            val baseUrl = FenlalorCloudClient.normalizeBaseUrl(getServerUrl(serverUrl))
            // Fallbacks: a blank username takes the email, a blank display name takes the username
            // (which may itself be blank), and a blank role becomes "admin".
            val session = UserSessionState(
                true, true, result.tenantId,
                if (result.username.isBlank()) result.email else result.username,
                if (result.displayName.isBlank()) result.username else result.displayName,
                result.email,
                if (result.role.isBlank()) "admin" else result.role,
                result.token, result.balance, baseUrl
            )
            // Auto-activation runs on the IO dispatcher. Its Boolean only decides whether the
            // toast below appears.
            val autoActivated = withContext(Dispatchers.IO) {
                autoActivateCloudAccount(context, session, result, cloud, baseUrl)
            }
            // Cleared before the toast and the handoff, so the loading look ends even if
            // onAuthenticated navigates away.
            setBusy(busy, false)
            // The toast appears only when auto-activation reports success. Either way, the session
            // is handed on next.
            if (autoActivated) {
                Toast.makeText(context,
                    "\u2713 \u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0639\u0628\u0631 \u062d\u0633\u0627\u0628\u0643 \u0627\u0644\u0645\u0641\u0639\u0651\u0644!",
                    Toast.LENGTH_LONG).show()
            }
            // Always reached on the success branch, after auto-activation has finished, whatever
            // it returned.
            onAuthenticated(session)
        }
        // Returns at once. Without this, the error branch would also run and overwrite the
        // messages set inside the coroutine.
        return
    }
    // The failure branch runs right away with no coroutine. It clears busy and the info banner,
    // then shows the error.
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
    // The error is cleared first so that a stale failure does not sit above the info text.
    setErrorMsg(errorMsg, "")
    setInfoMsg(infoMsg,
        "\u062c\u0627\u0631\u064a \u0641\u062a\u062d \u0635\u0641\u062d\u0629 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0639\u0628\u0631 Google \u0641\u064a \u0627\u0644\u0645\u062a\u0635\u0641\u062d...")
    // The path is added after normalization, so the browser URL follows the user's current server
    // setting.
    val url = FenlalorCloudClient.normalizeBaseUrl(getServerUrl(serverUrl)) + "/desktop_google.php?platform=android"
    // startActivity throws when nothing can handle the intent. The catch turns that into a banner
    // message instead of a crash.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // The info text is cleared so that only the error banner remains. The exception message is
        // appended as is and may be null.
        setInfoMsg(infoMsg, "")
        setErrorMsg(errorMsg,
            "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0627\u0644\u0645\u062a\u0635\u0641\u062d: " + e.message)
    }
}

/** Two soft radial glows behind the login content. */
private fun DrawScope.drawBackgroundGlow(primary: Color, isDark: Boolean, secondary: Color) {
    // Both the centre and the radius scale with the canvas. Example: on a 400px by 800px canvas,
    // this glow is centred at (80, 96) with a radius of 288px.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(primary.copy(alpha = if (isDark) 0.16f else 0.2f), Color.Transparent),
            center = Offset(size.width * 0.2f, size.height * 0.12f),
            radius = size.width * 0.72f
        ),
        radius = size.width * 0.72f,
        center = Offset(size.width * 0.2f, size.height * 0.12f)
    )
    // The second glow sits at 85% width and 30% height with 62% radius. Example: (340, 240) with a
    // radius of 248px on the same canvas. Its alpha is 0.14 in light mode and 0.12 in dark mode.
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

/**
 * Replaces the whole value in one write, the same as the named setters further down.
 */
private fun fillField(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Centres one bold 12sp line inside a Box with 10dp vertical padding.
 */
@Composable
private fun HintText(text: String, highlight: Boolean) {
    Box(
        modifier = Modifier.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The highlight flag only switches the text colour. Size and weight are fixed.
        Text(
            text,
            color = if (highlight) FenlalorColors.GoldSoft else FenlalorColors.TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun OrDivider() {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take weight 1f, so they split the leftover width evenly and the label
        // stays centred.
        HorizontalDivider(
            color = FenlalorColors.BorderSubtle,
            modifier = Modifier.weight(1f)
        )
        // The 10dp horizontal padding keeps both lines off the label.
        Text(
            "أو الدخول السريع",
            modifier = Modifier.padding(horizontal = 10.dp),
            color = FenlalorColors.TextMuted,
            fontSize = 11.5.sp,
        )
        HorizontalDivider(
            color = FenlalorColors.BorderSubtle,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Equality and copy cover both fields, so two plans with the same name but different descriptions
 * are not equal.
 */
private data class Plan(val name: String, val desc: String)

// The Google sign-in pill button, drawn as a bordered surface with a small
// coloured arc mark and a label, plus the small state setters used by the
// login screen.

@Composable

private fun GoogleAuthPillButton(

    text: String,

    enabled: Boolean,

    onClick: () -> Unit

) {

    /**
     * One shape value is shared by the Surface's clip and its border, so the two stay matched.
     */
    val shape = RoundedCornerShape(14.dp)

    /**
     * A fixed colour, not a theme colour, so the button looks the same in light and dark mode.
     */
    val containerColor = Color(0xFFF8FAFC)

    /**
     * Also fixed, so the border does not follow the theme's subtle border colour.
     */
    val borderColor = Color(0xFFCBD5E1)

    // The Surface gets no enabled flag, so it stays clickable and still shows press feedback while
    // disabled; only the onClick lambda checks enabled.
    Surface(

        modifier = Modifier

            .fillMaxWidth()

            .height(48.dp),

        shape = shape,

        color = containerColor,

        border = BorderStroke(1.dp, borderColor),

        onClick = {

            // Clicks are ignored while the button is disabled
            if (enabled) {

                // The caller's action runs only here, once the enabled check has passed.
                onClick()

            }

        }

    ) {

        // fillMaxSize fills the Surface's 48dp height, so Alignment.CenterVertically centres the
        // mark and label on that height.
        Row(

            modifier = Modifier

                .fillMaxSize()

                .padding(horizontal = 16.dp),

            horizontalArrangement = Arrangement.Center,

            verticalAlignment = Alignment.CenterVertically

        ) {

            // A square canvas, so the arcs trace a circle and not an oval.
            Canvas(modifier = Modifier.size(20.dp)) {

                // The stroke is centred on the arc's edge, which spans the full 20dp canvas, so
                // 1.6dp of the 3.2dp width extends past the canvas bounds.
                val strokeWidth = 3.2.dp.toPx()

                // One stroke style is shared by all four arcs, so every segment has the same width
                // and round caps.
                val strokeStyle = Stroke(

                    width = strokeWidth,

                    cap = StrokeCap.Round

                )

                // Angles are degrees clockwise from 3 o'clock. The four sweeps are 110 + 80 + 90 +
                // 80 = 360, each ending where the next begins: 200→310, 120→200, 30→120, then
                // 310→390 (back to 30), which closes a full ring.
                drawArc(

                    color = Color(0xFFEA4335),

                    startAngle = 200f,

                    sweepAngle = 110f,

                    useCenter = false,

                    style = strokeStyle

                )

                drawArc(

                    color = Color(0xFFFBBC05),

                    startAngle = 120f,

                    sweepAngle = 80f,

                    useCenter = false,

                    style = strokeStyle

                )

                drawArc(

                    color = Color(0xFF34A853),

                    startAngle = 30f,

                    sweepAngle = 90f,

                    useCenter = false,

                    style = strokeStyle

                )

                // Drawn last, so its round caps overlap the red and green ends at 310 and 30
                // degrees; reordering the calls changes which colour shows at each join.
                drawArc(

                    color = Color(0xFF4285F4),

                    startAngle = 310f,

                    sweepAngle = 80f,

                    useCenter = false,

                    style = strokeStyle

                )

            }

            // This gap separates the 20dp mark from the label; the Row centres both as one group.
            Spacer(modifier = Modifier.width(10.dp))

            // Fixed dark text chosen for the fixed light container. It does not change with the
            // theme.
            Text(

                text = text,

                color = Color(0xFF0F162A),

                fontSize = 14.sp,

                fontWeight = FontWeight.ExtraBold

            )

        }

    }

}

/**
 * Writes intValue directly, so the value is stored unboxed.
 */
private fun setLoginScreenIndex5(state: MutableIntState, value: Int) {
// Recomposes every reader of the tab index. A value other than 0 or 1 shows the offline tab.
state.intValue = value
}

/**
 * Each setter replaces the whole value, and readers of that state recompose on the next frame.
 */
private fun setLoginScreenText8(state: MutableState<String>, value: String) {
state.value = value
}

/**
 * Like the setter above, it replaces the value; writing an equal string does not trigger
 * recomposition.
 */
private fun setLoginScreenText14(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText17(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText23(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText26(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText29(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText32(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText35(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText38(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText41(state: MutableState<String>, value: String) {
state.value = value
}

/**
 * Internal, so it can be called from anywhere in the module. The private setters around it are
 * limited to this file.
 */
internal fun setLoginScreenText47(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText50(state: MutableState<String>, value: String) {
state.value = value
}

/**
 * Also internal and a whole-value replace. It does not trim or check the value.
 */
internal fun setLoginScreenText56(state: MutableState<String>, value: String) {
state.value = value
}

/**
 * Also internal. The new string is stored exactly as given, empty included.
 */
internal fun setLoginScreenText59(state: MutableState<String>, value: String) {
state.value = value
}
