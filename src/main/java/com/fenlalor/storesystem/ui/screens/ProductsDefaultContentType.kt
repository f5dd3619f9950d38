/*
 * A content-type function returning null for every product or other item.
 */
package com.fenlalor.storesystem.ui.screens

object ProductsDefaultContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
