package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the dock, picked out by key.
 */
private data class DockTabItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)
