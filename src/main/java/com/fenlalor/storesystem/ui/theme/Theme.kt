/*
 * Provides the app's shared Compose styling. FenlalorTheme builds a Material 3 colour scheme from
 * FenlalorColors and forces right-to-left layout around its content. The cards, buttons, field,
 * tabs, badge, header, banner, pill and dialog below mostly set their colours directly from
 * FenlalorColors, so they pick up those colours even outside FenlalorTheme. They are mirrored only
 * when FenlalorTheme wraps them. The two formatters at the end are plain functions that use Latin
 * digits and US separators in every locale, and they do not depend on any composable.
 */
package com.fenlalor.storesystem.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** لون النص فوق أزرار الإبراز (الذهبي وما يشبهه) */
private val OnAccent = Color(0xFF1A1002)

/**
 * ثيم التطبيق: ألوان FenlalorColors للوضع والنقش الحاليين، والواجهة من اليمين لليسار.
 */
@Composable
fun FenlalorTheme(content: @Composable () -> Unit) {
    // FenlalorColors reads FenlalorThemeState, so switching the mode or palette rebuilds the scheme.
    val colorScheme = if (FenlalorThemeState.isLightMode) {
        // The light and dark branches pass identical slot values. Only the base scheme differs, so
        // any slot not listed here, such as secondaryContainer, falls back to the Material light
        // or dark default.
        lightColorScheme(
            primary = FenlalorColors.gold, onPrimary = OnAccent,
            secondary = FenlalorColors.cyan, tertiary = FenlalorColors.emerald,
            background = FenlalorColors.bgDeep, onBackground = FenlalorColors.textPrimary,
            surface = FenlalorColors.bgSurface, onSurface = FenlalorColors.textPrimary,
            surfaceVariant = FenlalorColors.cardElevated, onSurfaceVariant = FenlalorColors.textSecondary,
            surfaceContainer = FenlalorColors.cardBg, surfaceContainerHigh = FenlalorColors.cardElevated,
            outline = FenlalorColors.borderSubtle, error = FenlalorColors.rose,
        )
    } else {
        darkColorScheme(
            primary = FenlalorColors.gold, onPrimary = OnAccent,
            secondary = FenlalorColors.cyan, tertiary = FenlalorColors.emerald,
            background = FenlalorColors.bgDeep, onBackground = FenlalorColors.textPrimary,
            surface = FenlalorColors.bgSurface, onSurface = FenlalorColors.textPrimary,
            surfaceVariant = FenlalorColors.cardElevated, onSurfaceVariant = FenlalorColors.textSecondary,
            surfaceContainer = FenlalorColors.cardBg, surfaceContainerHigh = FenlalorColors.cardElevated,
            outline = FenlalorColors.borderSubtle, error = FenlalorColors.rose,
        )
    }
    // CompositionLocalProvider sits inside MaterialTheme, so every composable in content reads
    // this scheme and RTL direction. In a Row, "start" becomes the right edge.
    MaterialTheme(colorScheme = colorScheme) {
        // The direction is fixed to Rtl regardless of the device locale. A left-to-right screen
        // would need its own nested provider.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}

// ── البطاقات ──────────────────────────────────────────────────────────────

/**
 * بطاقة أساسية بحد رفيع.
 * The Java classes ui/screens/FinanceScreen*Item*.java call it by this JVM name.
 */
@JvmName("FenlalorCard_eopBjH0")
@Composable
fun FenlalorCard(
    modifier: Modifier = Modifier,
    borderColor: Color = FenlalorColors.borderSubtle,
    containerColor: Color = FenlalorColors.cardBg,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended after the caller's modifier. The caller's padding or width limits
    // apply first, and the card then fills whatever width is left.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = containerColor,
        contentColor = FenlalorColors.textPrimary,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // The caller's content is laid out in a plain Column with no padding. Each caller supplies
        // its own inner spacing.
        Column(content = content)
    }
}

/** بطاقة رئيسية بتدرج من لون الإبراز في أعلاها. */
@Composable
fun FenlalorHeroCard(accent: Color, content: @Composable ColumnScope.() -> Unit) {
    // The same shape is used for the clip and the border, so the gradient and the outline share
    // the 20dp corners.
    val shape = RoundedCornerShape(20.dp)
    // clip comes before background, so the gradient is cut to the rounded corners. The gradient
    // runs from the accent at 22% alpha at the top down to cardBg at the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.22f), FenlalorColors.cardBg)))
            .border(1.dp, accent.copy(alpha = 0.45f), shape),
        content = content,
    )
}

// ── الأزرار ────────────────────────────────────────────────────────────────

@Composable
fun FenlalorPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    buttonColor: Color = FenlalorColors.gold,
    textColor: Color = OnAccent,
) {
    // While loading is true, the button is disabled, so onClick cannot fire twice during the
    // operation. The disabled colours keep textColor and dim only the container to 60%, which
    // keeps the label readable.
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = buttonColor, contentColor = textColor,
            disabledContainerColor = buttonColor.copy(alpha = 0.6f), disabledContentColor = textColor,
        ),
    ) {
        // The spinner takes precedence. When loading is true, leadingIcon is not drawn even if one
        // was given.
        if (loading) {
            // The spinner is sized like the icon (18dp) so the button keeps the same layout
            // between states.
            CircularProgressIndicator(Modifier.size(18.dp), color = textColor, strokeWidth = 2.dp)
        } else if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        // The 8dp gap appears only when a spinner or icon precedes the text. Plain text buttons
        // have no leading space.
        if (loading || leadingIcon != null) Spacer(Modifier.width(8.dp))
        // The label is kept to one line and ends in an ellipsis, because the button height is
        // fixed at 50dp.
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A lighter secondary button. The container is the given colour at 14% alpha, and the text uses
 * the full colour.
 */
@Composable
fun FenlalorTonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = FenlalorColors.gold,
) {
    // Unlike the primary button, this one sets no height and has no loading state. Its size comes
    // from the Material defaults and the caller's modifier.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.filledTonalButtonColors(containerColor = color.copy(alpha = 0.14f), contentColor = color),
    ) {
        // The text has no maxLines limit, so a long label can wrap onto more lines.
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// ── الحقول والتبويبات ───────────────────────────────────────────────────────

/** حقل إدخال بحدود وألوان FenlalorColors. */
@Composable
fun FenlalorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
) {
    // Every parameter is passed through unchanged. Only the shape and colours are fixed here. No
    // trailing-icon colour is set, so trailing icons use the Material defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = FenlalorColors.textPrimary,
            unfocusedTextColor = FenlalorColors.textPrimary,
            disabledTextColor = FenlalorColors.textMuted,
            focusedContainerColor = FenlalorColors.fieldBg,
            unfocusedContainerColor = FenlalorColors.fieldBg,
            disabledContainerColor = FenlalorColors.fieldBg,
            cursorColor = FenlalorColors.gold,
            focusedBorderColor = FenlalorColors.gold,
            unfocusedBorderColor = FenlalorColors.borderSubtle,
            focusedLabelColor = FenlalorColors.gold,
            unfocusedLabelColor = FenlalorColors.textMuted,
            focusedPlaceholderColor = FenlalorColors.textMuted,
            unfocusedPlaceholderColor = FenlalorColors.textMuted,
            focusedLeadingIconColor = FenlalorColors.gold,
            unfocusedLeadingIconColor = FenlalorColors.textMuted,
            errorBorderColor = FenlalorColors.rose,
            errorLabelColor = FenlalorColors.rose,
        ),
    )
}

/**
 * تبويبات مقسّمة. scrollable = true يترك كل تبويب بعرض نصه ويمرّر الصف أفقياً،
 * وإلا تتقاسم التبويبات العرض بالتساوي.
 */
@Composable
fun FenlalorSegmentedTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
) {
    // The same 14dp shape is used for the outer clip and the border of the track.
    val shape = RoundedCornerShape(14.dp)
    // horizontalScroll is added before padding(4dp), so the padding belongs to the scrolling
    // content. The 4dp gap then scrolls away together with the tabs.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(FenlalorColors.fieldBg)
            .border(1.dp, FenlalorColors.borderSubtle, shape)
            .then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A tab is highlighted only when its index equals selectedIndex. An out-of-range value,
        // such as -1, leaves every tab unselected. Because of RTL, index 0 sits at the right end.
        tabs.forEachIndexed { index, title ->
            val selected = index == selectedIndex
            // weight(1f) is used only when not scrolling. For example, three tabs in a 300dp-wide
            // track each get an equal share. Weights are not given a bounded width inside a
            // horizontally scrolled row, which is why the scrollable case drops them.
            Box(
                modifier = (if (scrollable) Modifier else Modifier.weight(1f))
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) FenlalorColors.gold.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The text is kept to one line. In the equal-width mode, a long title is cut with
                // an ellipsis instead of widening its tab.
                Text(
                    title,
                    color = if (selected) FenlalorColors.gold else FenlalorColors.textMuted,
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── عناصر عرض صغيرة ──────────────────────────────────────────────────────────

/** شعار المنظومة داخل إطار مستدير، مع توهج بلون الإبراز أو ظل عادي. */
@Composable
fun FenlalorBrandBadge(size: Dp, cornerRadius: Dp, glow: Boolean = false, elevated: Boolean = false) {
    // The same shape is shared by the shadow, the clip and the border.
    val shape = RoundedCornerShape(cornerRadius)
    // glow is checked first. If both glow and elevated are true, only the gold 18dp glow is used.
    val shadow = when {
        // ambientColor and spotColor tint the shadow gold, which produces the glow.
        glow -> Modifier.shadow(18.dp, shape, ambientColor = FenlalorColors.gold, spotColor = FenlalorColors.gold)
        // This branch gives an ordinary grey 10dp shadow.
        elevated -> Modifier.shadow(10.dp, shape)
        else -> Modifier
    }
    // The shadow modifier comes before clip, so the clip does not cut off the shadow drawn around
    // the shape.
    Box(
        modifier = Modifier
            .size(size)
            .then(shadow)
            .clip(shape)
            .background(FenlalorColors.cardElevated)
            .border(1.dp, FenlalorColors.borderGold, shape),
    ) {
        // ContentScale.Crop fills the whole square and trims any overflow. A logo with a different
        // aspect ratio loses its edges.
        Image(
            painter = painterResource(R.drawable.fenlalor_brand_logo),
            contentDescription = "Fenlalor",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/** عنوان قسم بشريط لوني جانبي وسطر فرعي اختياري. */
@Composable
fun SectionHeader(title: String, subtitle: String = "", color: Color = FenlalorColors.gold) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The side bar grows from 18dp to 32dp only when subtitle is not blank. This lets it span
        // both text lines. In RTL, the bar sits at the right edge.
        Box(Modifier.width(4.dp).height(if (subtitle.isBlank()) 18.dp else 32.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = FenlalorColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // A subtitle that is blank or only whitespace is not drawn. This matches the isBlank
            // check used for the bar height.
            if (subtitle.isNotBlank()) Text(subtitle, color = FenlalorColors.textMuted, fontSize = 11.5.sp)
        }
    }
}

/** لافتة القوائم الفارغة. */
@Composable
fun EmptyStateBanner(icon: ImageVector, title: String, subtitle: String = "") {
    // spacedBy(6dp) places even gaps between the icon, title and optional subtitle. When the
    // subtitle is missing, no gap is left for it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // contentDescription is null, so screen readers skip the icon and read only the title
        // text.
        Icon(icon, contentDescription = null, tint = FenlalorColors.textMuted, modifier = Modifier.size(44.dp))
        Text(title, color = FenlalorColors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // isNotBlank is used here as well, so a subtitle made only of whitespace is treated as
        // absent.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = FenlalorColors.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/** شارة حالة صغيرة بلون شفاف وحد من اللون نفسه. */
@Composable
fun StatusPill(text: String, color: Color) {
    // A 999dp radius is larger than half of any pill height. Compose clamps corner sizes to that
    // half, so the ends come out fully round.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f)),
    ) {
        // maxLines = 1 with no overflow setting means long text is simply cut off, with no
        // ellipsis.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * يطلب التأكيد قبل تفريغ جدول. لا يغلق نفسه عند التأكيد؛ onConfirm يقرر متى يُغلق.
 */
@Composable
fun ClearTableWarningDialog(tableName: String, itemsCount: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button.
    // itemsCount is placed into the warning text exactly as given, without number formatting.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.WarningAmber, contentDescription = null, tint = FenlalorColors.rose) },
        title = { Text("تفريغ جدول «$tableName»", fontWeight = FontWeight.ExtraBold) },
        text = {
            Text(
                "سيتم حذف $itemsCount سجل من هذا الجدول نهائياً، ولا يمكن التراجع. هل أنت متأكد؟",
                color = FenlalorColors.textSecondary,
            )
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.rose, contentColor = Color.White),
            ) { Text("تفريغ الجدول", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء", color = FenlalorColors.textMuted) }
        },
        containerColor = FenlalorColors.cardElevated,
    )
}

// ── تنسيق الأرقام (أرقام لاتينية دائماً) ─────────────────────────────────────

/** مبلغ بفواصل الآلاف وحتى منزلتين عشريتين: 1234.5 → "1,234.5"، 1000.0 → "1,000". */
fun fmtMoney(value: Double): String =
    // DecimalFormat is not thread-safe, so each call builds its own.
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)

/** كمية بدون ".0" الزائدة: 3.0 → "3"، 2.5 → "2.5". */
fun fmtQty(value: Double): String =
    DecimalFormat("#,##0.###", DecimalFormatSymbols(Locale.US)).format(value)
