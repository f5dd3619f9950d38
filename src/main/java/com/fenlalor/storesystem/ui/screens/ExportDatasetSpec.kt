package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Display data for one export option: the screen's export list, its row and the export action use it.
 */
data class ExportDatasetSpec(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
)
