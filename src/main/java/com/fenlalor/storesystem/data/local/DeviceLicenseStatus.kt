package com.fenlalor.storesystem.data.local

/** License status of this device (trial / licensed / expired / clock tampered). */
data class DeviceLicenseStatus(
    val isLicensed: Boolean = false,
    val isTrialActive: Boolean = true,
    val isExpired: Boolean = false,
    val clockTampered: Boolean = false,
    val trialStartMs: Long = 0L,
    val trialEndMs: Long = 0L,
    val remainingMs: Long = 0L,
    val remainingTextAr: String = "",
    val shortBadgeAr: String = "",
    val trialEndFormatted: String = "",
    val deviceHwid: String = "",
    val licensedUsername: String = "",
    val serialMasked: String = "",
    val planType: String = "",
    val activationSource: String = "",
    val activatedAt: String = "",
    val endDate: String = "",
)
