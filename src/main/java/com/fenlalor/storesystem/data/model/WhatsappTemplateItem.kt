/*
 * Immutable record of one message template: title, category and body.
 */
package com.fenlalor.storesystem.data.model

data class WhatsappTemplateItem(val id: Long = 0, val title: String="", val category: String="عروض", val body:String="")
