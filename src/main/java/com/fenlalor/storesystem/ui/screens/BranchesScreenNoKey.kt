package com.fenlalor.storesystem.ui.screens

/** Default content type for lazy list items: none. */
private val BranchesScreenNoKey: (Any?) -> Any? = { null }
