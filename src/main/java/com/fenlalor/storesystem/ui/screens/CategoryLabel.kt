/*
 * Draws a padded category name whose font weight and color show whether it is the selected one.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun CategoryLabel(cat: String, isSel: Boolean, isLight: Boolean) {
    Text(
        text = cat,
        fontSize = 11.5.sp,
        fontWeight = if (isSel) FontWeight.ExtraBold else FontWeight.SemiBold,
        color = if (isSel) (if (isLight) Color.White else Color(0xFF0A0F1D)) else FenlalorColors.textSecondary,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
