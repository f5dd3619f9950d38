package com.fenlalor.storesystem.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * حالة تبديل الثيم (داكن / فاتح + نقش لوني عالمي).
 * - تُقرأ في init من SharedPreferences
 * - تُحفظ عند كل تغيير؛ وهي Compose-state فتُعاد بناء الواجهة عند تغييرها.
 */
object FenlalorThemeState {

    /** false = داكن (الوضع الأصلي) | true = فاتح. */
    var isLightMode by mutableStateOf(false)
        /**
         * Changed only through setLightMode and init, so every runtime change is also written to
         * preferences.
         */
        private set

    /**
     * الفهرس الحالي للنقش اللوني (0 = ذهبي، 1 = أزرق، 2 = زمردي، 3 = بنفسجي).
     */
    var accentIndex by mutableIntStateOf(0)
        /**
         * Set only by init and setAccentPalette, and both clamp it into the palettes index range.
         */
        private set

    /** يحمّل الوضع والنقش المحفوظين. */
    fun init(context: Context) {
        // The preference file name and keys must match the ones written by setLightMode and
        // setAccentPalette.
        val prefs = context.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE)
        // If a key holds a value of another type, getBoolean or getInt throws, and runCatching
        // falls back to the default instead.
        isLightMode = runCatching { prefs.getBoolean("is_light_mode", false) }.getOrDefault(false)
        val savedIdx = runCatching { prefs.getInt("accent_palette_idx", 0) }.getOrDefault(0)
        // يُحصر الفهرس المحفوظ ضمن نطاق النقوش المتاحة
        accentIndex  = savedIdx.coerceIn(0, palettes.lastIndex)
    }

    /** يعكس حالة التبديل ويحفظها. */
    fun toggle(context: Context) {
        val newValue = !isLightMode
        setLightMode(context, newValue)
    }

    /**
     * يضبط صراحةً وضع الواجهة (true = فاتح، false = داكن) ويحفظه
     * للبقاء متماسكاً عبر إعادة الفتح.
     */
    fun setLightMode(context: Context, light: Boolean) {
        // State changes before the write, so the UI switches even if persisting fails, and apply()
        // saves asynchronously.
        isLightMode = light
        runCatching {
            context.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE)
                .edit().putBoolean("is_light_mode", light).apply()
        }
    }

    /** يضبط النقش اللوني العالمي ويحفظه. */
    fun setAccentPalette(context: Context, idx: Int) {
        // With four palettes, 7 becomes 3 and -1 becomes 0. An empty list would make lastIndex -1,
        // and coerceIn would throw.
        val safeIdx = idx.coerceIn(0, palettes.lastIndex)
        accentIndex = safeIdx
        runCatching {
            context.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE)
                .edit().putInt("accent_palette_idx", safeIdx).apply()
        }
    }

    /** يرجع المخطط اللوني الحالي المختار بحسب accentIndex (أو الأول إن كان خارج النطاق). */
    val activePalette: AccentPaletteSpec
        get() = palettes.getOrElse(accentIndex) { palettes[0] }

    /** 
     * النقوش اللونية المتاحة.
     */
    val palettes = listOf(
        AccentPaletteSpec(0, "الذهبي الشمباني الفاخر", "Obsidian Platinum v5", // 0
            darkPrimary = Color(0xFFE8C16A),  darkBright = Color(0xFFF6D686), darkSoft = Color(0xFFFEF1C7), darkDeep = Color(0xFFB5892A),
            lightPrimary = Color(0xFFB87F0E), lightBright = Color(0xFFD9941A), lightSoft = Color(0xFF7D5409), lightDeep = Color(0xFF8C5D0A)),
        AccentPaletteSpec(1, "الأزرق العالمي", "Global Sky", // 1
            darkPrimary = Color(0xFF38BDF8),  darkBright = Color(0xFF7DD3FC), darkSoft = Color(0xFFBAE6FD), darkDeep = Color(0xFF0284C7),
            lightPrimary = Color(0xFF0284C7), lightBright = Color(0xFF0EA5E9), lightSoft = Color(0xFF075985), lightDeep = Color(0xFF0369A1)),
        AccentPaletteSpec(2, "الزمردي العصري", "Emerald Fin", // 2
            darkPrimary = Color(0xFF34D399),  darkBright = Color(0xFF6EE7B7), darkSoft = Color(0xFFA7F3D0), darkDeep = Color(0xFF059669),
            lightPrimary = Color(0xFF059669), lightBright = Color(0xFF10B981), lightSoft = Color(0xFF065F46), lightDeep = Color(0xFF047857)),
        AccentPaletteSpec(3, "البنفسجي الفاخر", "Linear Violet", // 3
            darkPrimary = Color(0xFFA78BFA),  darkBright = Color(0xFFC4B5FD), darkSoft = Color(0xFFDDD6FE), darkDeep = Color(0xFF7C3AED),
            lightPrimary = Color(0xFF7C3AED), lightBright = Color(0xFF8B5CF6), lightSoft = Color(0xFF5B21B6), lightDeep = Color(0xFF6D28D9))
    )
}
