/*
 * Holds one logged user action: date, username, action, and its details.
 */
package com.fenlalor.storesystem.data.model

data class ActivityLogItem(
    val id       : Long   = 0,
    val logDate  : String = "",
    val username : String = "",
    val action   : String = "",
    val details  : String = ""
)
