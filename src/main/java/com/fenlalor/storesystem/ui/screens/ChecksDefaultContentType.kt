/*
 * A content-type function that returns null for every item given.
 */
package com.fenlalor.storesystem.ui.screens

object ChecksDefaultContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
