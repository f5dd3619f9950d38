/*
 * Fallback content-type function that returns null for every item passed.
 */
package com.fenlalor.storesystem.ui.screens

object PosScreenCategoryItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
