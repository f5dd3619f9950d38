/*
 * Describes a server health check with per-service entries; the defaults describe an offline,
 * unchecked server at a fixed base URL.
 */
package com.fenlalor.storesystem.data.net

data class ServerHealthResult(
    val ok: Boolean = false,
    val status: String = "offline",
    val checkedAt: String = "",
    val roundTripMs: Int = 0,
    val baseUrl: String = "https://store-server.example",
    val services: List<ServerServiceHealth> = emptyList(),
    val error: String = ""
)
