/*
 * Key function that returns null for every item it is given.
 */
package com.fenlalor.storesystem.ui.screens

internal class HrEmployeeItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
