/*
 * Holds one designer's contact record as an immutable value, with every field defaulting to 0 or
 * blank.
 */
package com.fenlalor.storesystem.data.model

data class DesignerItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val designerName: String = "",
    val specialty: String = "",
    val phone: String = "",
    val email: String = ""
)
