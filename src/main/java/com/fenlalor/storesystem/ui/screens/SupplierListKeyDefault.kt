package com.fenlalor.storesystem.ui.screens

// Default content type for every item: none.
object SupplierListKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
