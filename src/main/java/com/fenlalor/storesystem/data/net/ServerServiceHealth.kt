package com.fenlalor.storesystem.data.net

/**
 * حالة خدمة محددة.
 */
data class ServerServiceHealth(
    val key:       String  = "",
    val nameAr:    String  = "",
    val nameEn:    String  = "",
    val ok:        Boolean = false,
    val degraded:  Boolean = false,
    val latencyMs: Int     = 0,
    val detail:    String  = ""
)
