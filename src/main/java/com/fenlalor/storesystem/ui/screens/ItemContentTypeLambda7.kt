/*
 * Gives contentType of items[i]; an index outside items throws.
 */
package com.fenlalor.storesystem.ui.screens

class ItemContentTypeLambda7
 (private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
 override fun invoke(i: Int) = contentType(items[i])
}
