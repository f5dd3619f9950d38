/*
 * Holds one security finding as four required strings with no defaults.
 */
package com.fenlalor.storesystem.data.model

data class SecurityExceptionItem(
    val severity: String,
    val category: String,
    val title: String,
    val detail: String,
)
