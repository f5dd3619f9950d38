/*
 * Carries the outcome of a license check: status, plan, masked serial, dates and any message or
 * code.
 */
package com.fenlalor.storesystem.data.net

data class LicenseVerifyResult(
    val ok: Boolean,
    val status: String = "",
    val planType: String = "",
    val message: String = "",
    val code: String = "",
    val serialMasked: String = "",
    val source: String = "",
    val activatedAt: String = "",
    val endDate: String = "",
    val username: String = ""
)
