package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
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
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.LoginCardContent(
    scope: CoroutineScope,
    client: FenlalorCloudClient,
    context: Context,
    onLoggedIn: (FenlalorSession) -> Unit,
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
        FenlalorSegmentedTabs(tabs, selectedTab.intValue, { selectedTab.intValue = it; errorMessage.value = ""; successMessage.value = ""; if (it != 1) verificationEmail.value = "" }, Modifier.padding(0.dp), false)
        Spacer(Modifier.height(10.dp))

        // Error / Success messages
        AnimatedVisibility(visible = errorMessage.value.isNotBlank()) {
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
            FenlalorTextField(username.value, { username.value = it }, "اسم المستخدم أو البريد الإلكتروني", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.PersonOutline)
            Spacer(Modifier.height(10.dp))
            FenlalorTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = "كلمة المرور",
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Rounded.Lock,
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
                TextButton(onClick = { serverExpanded.value = !serverExpanded.value }) {
                    Text(if (serverExpanded.value) "إخفاء" else "تعديل السيرفر", color = FenlalorColors.gold, fontSize = 11.5.sp)
                }
            }
            AnimatedVisibility(visible = serverExpanded.value) {
                Column {
                    FenlalorTextField(serverUrl.value, { serverUrl.value = it }, "رابط السيرفر السحابي", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Language)
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            FenlalorPrimaryButton(
                text = "تسجيل الدخول والمزامنة الفورية",
                onClick = {
                    if (username.value.isBlank() || password.value.isBlank()) { errorMessage.value = "أدخل اسم المستخدم/البريد وكلمة المرور"; return@FenlalorPrimaryButton }
                    isLoading.value = true; errorMessage.value = ""; successMessage.value = ""
                    scope.launch {
                        val r = client.signIn(username.value, password.value)
                        isLoading.value = false
                        if (r != null) { successMessage.value = "تم تسجيل الدخول بنجاح. مرحباً ${r.storeName.ifBlank { r.userName }}!"; onLoggedIn(r) }
                        else { errorMessage.value = "بيانات الدخول غير صحيحة أو الخادم غير متاح." }
                    }
                },
                leadingIcon = Icons.Rounded.CloudSync,
                loading = isLoading.value,
                modifier = Modifier.fillMaxWidth()
            )
            OrDivider()
            GoogleAuthPillButton(
                text = "المتابعة باستخدام حساب Google",
                enabled = !isLoading.value,
                onClick = { launchGoogleBrowser(context, errorMessage, successMessage, serverUrl) }
            )

        // ── Register tab ──
        } else if (selectedTab.intValue == 1) {
            if (verificationEmail.value.isNotBlank()) {
                // Verification step
                Text("تأكيد البريد الإلكتروني", color = FenlalorColors.goldSoft, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("أدخل رمز التفعيل المكون من 6 أرقام المرسل إلى ${verificationEmail.value}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                FenlalorTextField(verificationCode.value, { verificationCode.value = it.take(6) }, "كود التفعيل (6 أرقام)", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Pin, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(12.dp))
                FenlalorPrimaryButton(
                    text = "تفعيل الحساب والدخول الآن",
                    onClick = {
                        if (verificationCode.value.length != 6) { errorMessage.value = "أدخل كود التفعيل المكون من 6 أرقام"; return@FenlalorPrimaryButton }
                        isLoading.value = true; errorMessage.value = ""
                        scope.launch {
                            val r = client.verifyAccount(verificationEmail.value, verificationCode.value)
                            isLoading.value = false
                            if (r != null) { successMessage.value = "تم التفعيل! مرحباً ${r.storeName}"; onLoggedIn(r) }
                            else errorMessage.value = "كود التفعيل غير صحيح."
                        }
                    },
                    leadingIcon = Icons.Rounded.Verified,
                    loading = isLoading.value,
                    buttonColor = FenlalorColors.emerald,
                    textColor = Color.White,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                FenlalorTonalButton("العودة لبيانات التسجيل", { verificationEmail.value = ""; verificationCode.value = ""; errorMessage.value = "" }, Modifier.fillMaxWidth(), FenlalorColors.textMuted)
            } else {
                // Registration form
                FenlalorTextField(fullName.value, { fullName.value = it }, "الاسم الكامل / اسم المحل *", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Badge)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FenlalorTextField(newUsername.value, { newUsername.value = it }, "اسم المستخدم *", Modifier.weight(1f), leadingIcon = Icons.Rounded.AlternateEmail)
                    FenlalorTextField(phone.value, { phone.value = it }, "رقم الهاتف", Modifier.weight(1f), leadingIcon = Icons.Rounded.PhoneAndroid, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                }
                Spacer(Modifier.height(8.dp))
                FenlalorTextField(email.value, { email.value = it }, "البريد الإلكتروني *", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Email, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FenlalorTextField(newPassword.value, { newPassword.value = it }, "كلمة المرور (6+)", Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
                    FenlalorTextField(confirmPassword.value, { confirmPassword.value = it }, "تأكيد كلمة المرور", Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (newPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = {
                        IconButton(onClick = { newPasswordVisible.value = !newPasswordVisible.value }) { Icon(if (newPasswordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, contentDescription = null, tint = FenlalorColors.textMuted, modifier = Modifier.size(18.dp)) }
                    })
                }
                Spacer(Modifier.height(12.dp))
                FenlalorPrimaryButton(
                    text = "إنشاء الحساب السحابي والمزامنة",
                    onClick = {
                        when {
                            fullName.value.isBlank() -> { errorMessage.value = "الاسم الكامل مطلوب"; return@FenlalorPrimaryButton }
                            newUsername.value.isBlank() -> { errorMessage.value = "اسم المستخدم مطلوب"; return@FenlalorPrimaryButton }
                            email.value.isBlank() -> { errorMessage.value = "البريد الإلكتروني مطلوب"; return@FenlalorPrimaryButton }
                            newPassword.value.length < 6 -> { errorMessage.value = "كلمة المرور يجب أن تكون 6 حروف على الأقل"; return@FenlalorPrimaryButton }
                            newPassword.value != confirmPassword.value -> { errorMessage.value = "كلمة المرور وتأكيدها غير متطابقتين"; return@FenlalorPrimaryButton }
                        }
                        isLoading.value = true; errorMessage.value = ""
                        scope.launch {
                            val r = client.signUp(fullName.value, newUsername.value, email.value, phone.value, newPassword.value, "Owner")
                            isLoading.value = false
                            if (r != null) { verificationEmail.value = email.value; successMessage.value = "تم إنشاء الحساب! تحقق من بريدك لتفعيل الحساب." }
                            else errorMessage.value = "فشل الإنشاء: قد يكون اسم المستخدم أو البريد مسجلاً مسبقاً."
                        }
                    },
                    leadingIcon = Icons.Rounded.PersonAdd,
                    loading = isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                )
                OrDivider()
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
                for ((role, label) in listOf("admin" to "مدير النظام", "cashier" to "كاشير", "maintenance" to "فني صيانة")) {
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
            FenlalorTextField(username.value, { username.value = it }, "اسم المستخدم المحلي", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Person)
            Spacer(Modifier.height(8.dp))
            FenlalorTextField(password.value, { password.value = it }, "كلمة السر (اختياري لدور كاشير/صيانة)", Modifier.fillMaxWidth(), leadingIcon = Icons.Rounded.Key, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation())
            Spacer(Modifier.height(12.dp))
            FenlalorPrimaryButton(
                text = "دخول محلي على قاعدة الموبايل",
                onClick = {
                    isLoading.value = true; errorMessage.value = ""
                    scope.launch {
                        val session = FenlalorSession.offline(context, username.value, offlineRole.value, serverUrl.value)
                        isLoading.value = false
                        onLoggedIn(session)
                    }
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
