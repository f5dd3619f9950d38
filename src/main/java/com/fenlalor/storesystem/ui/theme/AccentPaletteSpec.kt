package com.fenlalor.storesystem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * مخطط لوني اختياري (نقش) يحدد ألوان الإبراز:
 *  - نسختان لكل نقش (داكن / فاتح) — كل نسخة بدرجاتها الخاصة.
 */
data class AccentPaletteSpec(
    val id: Int,
    val nameAr: String,
    val tagAr: String,
    // ── مظهر داكن ──
    val darkPrimary: Color,
    val darkBright:  Color,
    val darkSoft:    Color,
    val darkDeep:    Color,
    // ── مظهر فاتح ──
    val lightPrimary: Color,
    val lightBright:  Color,
    val lightSoft:    Color,
    val lightDeep:    Color,
)
