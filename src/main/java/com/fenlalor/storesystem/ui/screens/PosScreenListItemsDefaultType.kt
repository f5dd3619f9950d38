/*
 * Default content type for product rows, returning null for any item.
 */
package com.fenlalor.storesystem.ui.screens

object PosScreenListItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
