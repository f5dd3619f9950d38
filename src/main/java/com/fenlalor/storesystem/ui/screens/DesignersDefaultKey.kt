/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.fenlalor.storesystem.ui.screens

object DesignersDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
