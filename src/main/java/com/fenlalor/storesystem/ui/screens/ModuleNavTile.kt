package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ModuleNavTile(val key: String, val label: String, val sub: String, val icon: ImageVector, val color: Color)
