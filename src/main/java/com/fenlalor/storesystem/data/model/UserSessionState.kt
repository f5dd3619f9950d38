package com.fenlalor.storesystem.data.model

// ════════════════════════════════════════════════════════════
//  حالة جلسة المستخدم
// ════════════════════════════════════════════════════════════
data class UserSessionState(
    val isLoggedIn: Boolean = false,
    val isCloud: Boolean = false,
    val tenantId: Int = 0,
    val username: String = "",
    val displayName: String = "",
    val email: String = "",
    val role: String = "admin",
    val token: String = "",
    val balance: Double = 0.0,
    val baseUrl: String = "https://store.example"
)
