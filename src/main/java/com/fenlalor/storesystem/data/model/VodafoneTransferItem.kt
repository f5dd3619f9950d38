/*
 * Immutable record of one wallet transfer; every field has a default.
 */
package com.fenlalor.storesystem.data.model

/**
 * Refers to its wallet line through both lineId and lineSyncUid.
 */
data class VodafoneTransferItem(val id: Long = 0, val syncUid: String = "", val phone:String="", val transType:String="تحويل صادر", val amount:Double=0.0, val commission:Double=0.0, val walletProvider:String="فودافون كاش", val lineId: Long = 0, val lineSyncUid: String = "", val walletLinePhone:String="", val transDate:String="")
