/*
 * Content-type function that gives every commission item a null content type.
 */
package com.fenlalor.storesystem.ui.screens

internal object CommissionNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
