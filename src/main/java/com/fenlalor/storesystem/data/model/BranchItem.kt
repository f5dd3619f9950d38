package com.fenlalor.storesystem.data.model

// ═══════════════════════════════════════════════════════════════════
//  ميزة الأفرع - Multi-Branch Data Models
// ═══════════════════════════════════════════════════════════════════

data class BranchItem(
    val id          : Long    = 0,
    val syncUid     : String  = "",
    val branchCode  : String  = "",
    val branchName  : String  = "",
    val phone       : String  = "",
    val address     : String  = "",
    val managerName : String  = "",
    val isMain      : Boolean = false,
    val isActive    : Boolean = true,
    val notes       : String  = ""
)
