package com.fenlalor.storesystem.ui.screens

/** Default content type for lazy list items: none. */
internal val BranchesScreenNoKey: (Any?) -> Any? = { null }
