/*
 * Carries the outcome of a cloud sign-in: account, balance and license details, or an error.
 */
package com.fenlalor.storesystem.data.net

/**
 * Only ok is required; every other field has a default, and role falls back to admin when not
 * given.
 */
data class CloudLoginResult(
    val ok: Boolean,
    val tenantId: Int = 0,
    val token: String = "",
    val username: String = "",
    val displayName: String = "",
    val email: String = "",
    val role: String = "admin",
    val balance: Double = 0.0,
    val unverified: Boolean = false,
    val error: String = "",
    val licenseActivated: Boolean = false,
    val licensePlan: String = "",
    val licenseSerialMasked: String = "",
    val licenseSource: String = "",
    val licenseActivatedAt: String = "",
    val licenseEndDate: String = ""
)
