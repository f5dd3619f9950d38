/*
 * Runs a staged connection check and returns one user-facing message for the first stage that
 * fails: ping, token presence, auth check, then a minimal pull request.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import com.fenlalor.storesystem.data.net.FenlalorCloudClient

internal suspend fun diagnoseSyncConnection(context: Context): String {
    val session = SyncCoordinator.loadSavedSession(context)
    val bu = FenlalorCloudClient.normalizeBaseUrl(session.baseUrl)
    val (pingOk, info) = SyncCoordinator.client.pingDetailed(bu)
    if (!pingOk) return "تعذر الوصول إلى $bu — $info"
    // The auth and pull calls need a token, so a blank one stops here even though the ping
    // succeeded.
    if (session.token.isBlank()) {
        return "السيرفر متصل ✓ ($bu) — لكن لا يوجد توكن؛ سجل الخروج ثم الدخول مجدداً"
    }
    try {
        val auth = SyncCoordinator.client.checkAuthMe(bu, session.token)
        // A response with no ok field counts as a failure.
        if (!auth.optBoolean("ok", false)) {
            return "السيرفر متصل ✓ — مشكلة مصادقة: ${auth.optString("error", "توكن غير صالح")}"
        }
        // Probe the pull endpoint with a far-future cursor and a limit of 1 so it returns no data
        val pull = SyncCoordinator.client.syncPullAll(
            bu,
            session.token,
            "2099-01-01 00:00:00",
            1,
        )
        return if (pull.optBoolean("ok", false)) {
            "السيرفر متصل ✓ ($bu) والمزامنة السحابية جاهزة (حساب #${session.tenantId})"
        } else {
            "السيرفر متصل ✓ — مشكلة المزامنة: ${pull.optString("error", "خطأ غير معروف")}"
        }
    } catch (e: Exception) {
        // Exceptions from the auth or pull calls become a message instead of propagating to the
        // caller.
        return "السيرفر متصل ✓ — تعذر فحص المزامنة: ${e.message}"
    }
}
