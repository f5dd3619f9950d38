/*
 * A content-type function that returns null for any item passed in.
 */
package com.fenlalor.storesystem.ui.screens

object PartsDefaultContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
