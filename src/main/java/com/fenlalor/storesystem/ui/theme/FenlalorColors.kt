package com.fenlalor.storesystem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * يُعطي الواجهة ألوانها الفعلية بحسب الحالة الحاليّة (داكن/فاتح + النقش).
 */
object FenlalorColors {

    /** النقش اللوني النشط حالياً. */
    private val p: AccentPaletteSpec get() = FenlalorThemeState.activePalette

    // ── خلفيات التطبيق (تتبدل بالنمط) ──────────────────────────────────────

    /** خلفية رئيسية عميقة جداً للصفحات (Main Canvas / bgDeep) */
    val bgDeep:          Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFF3F6FB) else Color(0xFF070B14)

    /** للأسطح والبطاقات المحددة (Card Surfaces / bgSurface) */
    val bgSurface:       Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFFFFFFF) else Color(0xFF0C1322)

    /** خلفية قاعدية لبطاقات رئيسية (Card Background) */
    val cardBg:          Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFFFFFFF) else Color(0xFF111B30)

    /** خلفية بطاقة مرتفعة مع إضاءة (Elevated Card) */
    val cardElevated:    Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFF8FAFC) else Color(0xFF182542)

    /** ألوان إضافية لتدرجات البطاقات الزجاجية (Glass Card) */
    val cardGlass:       Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFEEF3FA) else Color(0xFF15223B)

    /** خلفية الحقول (Field Backgrounds) */
    val fieldBg:         Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFF5F8FC) else Color(0xFF0A101E)

    // ── الحدود ──────────────────────────────────────
    /** حدود حالة الخمول (Border Subtle) */
    val borderSubtle:    Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFE2E8F0) else Color(0xFF223354)
    /** حدود بلون الإبراز شبه شفافة (Border Gold) مناسبة للمظهرين الداكن والفاتح */
    val borderGold:      Color get() {
        // Every color here is a getter, not a stored value, so each read goes through
        // FenlalorThemeState's Compose state and a composable using it recomposes when the mode or
        // palette changes.
        val isLight = FenlalorThemeState.isLightMode
        // Reads the active palette once, so the mode branch and its color come from the same spec.
        // The border is 55% opaque in light mode and 48% in dark mode.
        val p = this.p
        return if (isLight) p.lightPrimary.copy(alpha = 0.55f) else p.darkPrimary.copy(alpha = 0.48f)
    }

    // ── ألوان الإبراز من النقش النشط ──────────────────────────────────────────────────
    val gold: Color
        get() {
            val isLight = FenlalorThemeState.isLightMode
            val p = this.p
            return if (isLight) p.lightPrimary else p.darkPrimary
        }

    val goldBright: Color
        get() {
            val isLight = FenlalorThemeState.isLightMode
            val p = this.p
            return if (isLight) p.lightBright else p.darkBright
        }

    /**
     * In the light variants Soft is darker than Primary (gold: 0xFF7D5409 against 0xFFB87F0E),
     * unlike the pale Soft shades of dark mode.
     */
    val goldSoft: Color
        get() {
            val isLight = FenlalorThemeState.isLightMode
            val p = this.p
            return if (isLight) p.lightSoft else p.darkSoft
        }

    val goldDark: Color
        get() {
            val isLight = FenlalorThemeState.isLightMode
            val p = this.p
            return if (isLight) p.lightDeep else p.darkDeep
        }

    // ── ألوان إضافية ضمن كلا المظهرين (Accent Pop Colors) ──────────────────────
    val cyan:   Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF0284C7) else Color(0xFF38BDF8)
    /**
     * Like cyan, these pop colors depend only on the mode, never on the active palette.
     */
    val emerald: Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF059669) else Color(0xFF10B981)
    val rose:   Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFE11D48) else Color(0xFFFB7185)
    val amber:  Color get() = if (FenlalorThemeState.isLightMode) Color(0xFFD97706) else Color(0xFFFBBF24)
    val violet: Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF7C3AED) else Color(0xFFA78BFA)
    val blue:   Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF2563EB) else Color(0xFF60A5FA)

    // ── النصوص ─────────────────────────────────────────────────────────────────
    /** للعناوين والمحتوى القوي الواضح */
    val textPrimary:     Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF0F172A) else Color(0xFFF8FAFC)
    
    /** للنصوص الفرعية والأوصاف الثانوية الأنيقة */
    val textSecondary:   Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF334155) else Color(0xFFCBD5E1)
    
    /** للنصوص الخفيفة والتلميحات (Hints / Placeholders) */
    val textMuted:       Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF64748B) else Color(0xFF8EA1BE)

    /** زمردي أفتح للنصوص المميزة (درجتا Bright من النقش الزمردي) */
    val emeraldLight:    Color get() = if (FenlalorThemeState.isLightMode) Color(0xFF10B981) else Color(0xFF6EE7B7)

    // ── أسماء بديلة تستخدمها الشاشات (تعيد اللون الموجود نفسه) ──────────────────
    // A PascalCase name would compile to the same getter as its lowercase twin (getGold), so each
    // one gets its own JVM getter name.
    @get:JvmName("getGoldAlias")         val Gold:         Color get() = gold
    @get:JvmName("getGoldSoftAlias")     val GoldSoft:     Color get() = goldSoft
    @get:JvmName("getCyanAlias")         val Cyan:         Color get() = cyan
    @get:JvmName("getEmeraldAlias")      val Emerald:      Color get() = emerald
    @get:JvmName("getRoseAlias")         val Rose:         Color get() = rose
    @get:JvmName("getAmberAlias")        val Amber:        Color get() = amber
    @get:JvmName("getTextPrimaryAlias")  val TextPrimary:  Color get() = textPrimary
    @get:JvmName("getTextMutedAlias")    val TextMuted:    Color get() = textMuted
    @get:JvmName("getCardBgAlias")       val CardBg:       Color get() = cardBg
    @get:JvmName("getCardElevatedAlias") val CardElevated: Color get() = cardElevated
    @get:JvmName("getBorderSubtleAlias") val BorderSubtle: Color get() = borderSubtle

    // ── أسماء أخرى تُعاد إلى أقرب لون موجود ─────────────────────────────────────
    val goldLight:     Color get() = goldBright
    val compactAction: Color get() = gold
    val info:          Color get() = blue
    val niceBlue:      Color get() = blue
    val green:         Color get() = emerald
    val success:       Color get() = emerald
    val red:           Color get() = rose
    val Crimson:       Color get() = rose
    val danger:        Color get() = rose
    val error:         Color get() = rose
    val orange:        Color get() = amber
    val text:          Color get() = textPrimary
    val textSecond:    Color get() = textSecondary
    val textDim:       Color get() = textMuted
    val card:          Color get() = cardBg
    val bgSoft:        Color get() = cardGlass
    val border:        Color get() = borderSubtle
}
