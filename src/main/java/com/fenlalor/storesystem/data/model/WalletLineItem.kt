/*
 * Immutable record of one wallet line and its balance settings.
 */
package com.fenlalor.storesystem.data.model

/**
 * New lines default to active, with fixed daily and monthly limits.
 */
data class WalletLineItem(val id: Long = 0, val syncUid: String = "", val lineName:String="", val provider:String="فودافون كاش", val phoneNumber:String="", val currentBalance:Double=0.0, val dailyLimit:Double=60000.0, val monthlyLimit:Double=200000.0, val isActive:Boolean=true, val notes:String="")
