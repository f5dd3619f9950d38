package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single dashboard shortcut, drawn with its own icon tint.
 */
private data class DashQuickItem(
    val dest: String,
    val title: String,
    val icon: ImageVector,
    val tint: Color
)
