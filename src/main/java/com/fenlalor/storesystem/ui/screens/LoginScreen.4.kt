package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        error.value = "يرجى إدخال اسم المستخدم وكلمة المرور."
        return
    }
    scope.launch {
        loginRequest(
            loading, error, status, client,
            pendingVerification, loginUsername, loginPassword, scope,
            context, onLoginSuccess
        )
    }
}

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

private fun fillField(target: MutableState<String>, value: String) {
    target.value = value
}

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

private data class Plan(val name: String, val desc: String)
