package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class ModuleNavTileDrawBehind(
    private val tile: ModuleNavTile,
    private val isLight: Boolean
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Soft glow in the tile's color, centered on the top edge
        drawScope.drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    tile.color.copy(alpha = if (isLight) 0.10f else 0.16f),
                    Color.Transparent
                ),
                center = Offset(drawScope.size.width * 0.18f, 0f),
                radius = drawScope.size.maxDimension * 0.7f
            ),
            radius = drawScope.size.maxDimension * 0.7f,
            center = Offset(drawScope.size.width * 0.18f, 0f)
        )
    }
}
