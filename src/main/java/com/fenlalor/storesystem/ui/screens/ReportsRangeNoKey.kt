package com.fenlalor.storesystem.ui.screens

/**
 * Item lambda that returns null for every range pair.
 */
internal object ReportsRangeNoKey : (Pair<Int, String>) -> Any? {
    override fun invoke(item: Pair<Int, String>): Nothing? = null
}
