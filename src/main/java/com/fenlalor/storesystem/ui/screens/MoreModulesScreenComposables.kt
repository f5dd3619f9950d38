/*
 * Holds fixed UI pieces for several store screens (stock shortages, promo codes, bundles,
 * designers and a sync summary) as composable lambdas kept in object fields. Each field is built
 * once, when the object is first used, so every recomposition receives the same lambda instance
 * rather than a new one. The receiver type decides where a field fits. LazyItemScope fields work
 * only as lazy-list item content, RowScope fields go in slots that provide a row, and plain ones
 * fit any unit slot, such as a label. None reads state, so each always draws the same output.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

/**
 * The fields are internal, so only code in the same module can use them, and because this is an
 * object, every caller shares the same instances.
 */
object MoreModulesScreenComposables {

  

  /**
   * Shown as a list item when no item is below its minimum stock. EmptyStateBanner is also called
   * with only two arguments below, so its third line must have a default value.
   */
  internal val lambda_54063717: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(Icons.Default.CheckCircle,"لا توجد نواقص حالياً","جميع الأصناف أعلى من الحد الأدنى") }

  

  /**
   * The 6dp spacer keeps the icon apart from the bold label. The row receiver lays the three
   * pieces out side by side.
   */
  internal val lambda_1261378409: @Composable RowScope.() -> Unit = { Icon(Icons.Default.LocalOffer, null); Spacer(Modifier.width(6.dp)); Text("إضافة كود خصم جديد", fontWeight = FontWeight.Bold) }

  

  /**
   * Icon-only row content. An identical body appears later as lambda_757245054. The two are
   * separate fields, so changing one leaves the other as it is.
   */
  internal val lambda_1827257835: @Composable RowScope.() -> Unit =  { Icon(Icons.Default.DeleteSweep, null) }

  internal val lambda_1884404036: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(Icons.Default.LocalOffer,"لا توجد أكواد خصم") }

  

  // Bundles

  

  internal val lambda_1351020080: @Composable() () -> Unit =  { Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose) }

  internal val lambda_1825942821: @Composable RowScope.() -> Unit =  { Icon(Icons.Default.CardGiftcard, null); Spacer(Modifier.width(6.dp)); Text("إنشاء باقة مجمّعة جديدة (Bundle)", fontWeight = FontWeight.Bold) }

  

  /**
   * The second line gives an example bundle to guide the user when the bundle list is empty.
   */
  internal val lambda_516658204: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(Icons.Default.CardGiftcard,"لا توجد باقات مجمّعة","أنشئ باقات مثل (موبايل + جراب + اسكرين) بسعر خاص") }

  

  internal val lambda_94101285: @Composable() () -> Unit =  { Icon(Icons.Default.Edit, null, tint = FenlalorColors.Gold) }

  internal val lambda_1635730076: @Composable() () -> Unit =  { Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose) }

  /**
   * Save and cancel bodies for the bundle form. The same cancel text is repeated in
   * lambda_616467066 and lambda_1841685734 as distinct fields.
   */
  internal val lambda_151009982: @Composable RowScope.() -> Unit =  { Text("حفظ الباقة") }

  internal val lambda_1087846078: @Composable RowScope.() -> Unit =  { Text("إلغاء") }

  /**
   * An asterisk marks a required field in the label text only. Nothing in these lambdas checks the
   * input.
   */
  internal val lambda_718587807: @Composable() () -> Unit =  { Text("اسم الباقة *") }

  internal val lambda_991330998: @Composable() () -> Unit =  { Text("مكونات الباقة (مثال: شاحن + جراب + اسكرين)") }

  internal val lambda_2068477437: @Composable() () -> Unit =  { Text("السعر العادي") }

  internal val lambda_320959706: @Composable() () -> Unit =  { Text("سعر العرض *") }

  internal val lambda_332948119: @Composable() () -> Unit =  { Text("ملاحظات") }

  internal val lambda_176677886: @Composable RowScope.() -> Unit =  { Text("حفظ الكود") }

  internal val lambda_616467066: @Composable RowScope.() -> Unit =  { Text("إلغاء") }

  /**
   * Title for the promo-code form, drawn in GoldSoft and bold, the same style as the heading of
   * the sync summary card.
   */
  internal val lambda_506219670: @Composable() () -> Unit =  { Text("إنشاء كود خصم (Promo Code)", color = FenlalorColors.GoldSoft, fontWeight = FontWeight.Bold) }

  internal val lambda_526627933: @Composable() () -> Unit =  { Text("الكود *") }

  /**
   * These two labels name the two kinds of discount: a percentage, or a fixed amount in Egyptian
   * pounds.
   */
  internal val lambda_1485823972: @Composable() () -> Unit =  { Text("نسبة مئوية %") }

  internal val lambda_913399483: @Composable() () -> Unit =  { Text("مبلغ ثابت ج.م") }

  internal val lambda_867435938: @Composable() () -> Unit =  { Text("قيمة الخصم *") }

  internal val lambda_853643957: @Composable() () -> Unit =  { Text("الحد الأدنى للفاتورة") }

  /**
   * Placeholder text saying the search matches either a name or a specialty.
   */
  internal val lambda_539162747: @Composable() () -> Unit =  { Text("بحث بالاسم أو التخصص...") }

  internal val lambda_1066388800: @Composable RowScope.() -> Unit = { Text("+ مصمم") }

  

  internal val lambda_757245054: @Composable RowScope.() -> Unit =  { Icon(Icons.Default.DeleteSweep, null) }

  internal val lambda_469260731: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(Icons.Default.DesignServices,"لا يوجد مصممون مسجلون") }

  internal val lambda_870582753: @Composable() () -> Unit =  { Icon(Icons.Default.Call, contentDescription = null, tint = FenlalorColors.Emerald) }

  internal val lambda_1312232634: @Composable() () -> Unit =  { Icon(Icons.Default.Edit, null, tint = FenlalorColors.Gold) }

  internal val lambda_394035389: @Composable() () -> Unit =  { Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose) }

  /**
   * Bodies for a sync-now button and a server-diagnosis button. Only the diagnosis label is tinted
   * Cyan.
   */
  internal val lambda_1760724325: @Composable RowScope.() -> Unit =  { Text("مزامنة الآن") }

  internal val lambda_2080820391: @Composable RowScope.() -> Unit =  { Text("تشخيص السيرفر", color = FenlalorColors.Cyan) }

  

  /**
   * A static card listing the areas kept in sync between computer, mobile and website. Its
   * LazyItemScope receiver means it can only be emitted from a lazy list's item block.
   */
  internal val lambda_916407552: @Composable LazyItemScope.() -> Unit = {

    FenlalorCard {

      // spacedBy puts the 6dp gap only between lines, not before the first or after the last,
      // while the 14dp padding surrounds them all.
      Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {

        Text(

          "ملخص التغطية المتزامنة بين الكمبيوتر والموبايل والموقع",

          color = FenlalorColors.GoldSoft,

          fontWeight = FontWeight.Bold

        )

        // Each bullet uses TextPrimary at 12sp, smaller than the heading, which keeps the default
        // size.
        Text("• المخزن والأصناف + الإكسسوارات + الجرد الفعلي + النواقص",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        Text("• نقطة البيع + الباركود + أكواد الخصم + نقاط الولاء + الطباعة",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        Text("• المحافظ الإلكترونية + الخطوط + خدمات الدفع والشحن",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        Text("• الصيانة (موبايل / لابتوب / سوفتوير) + الفحص + طباعة الإيصال",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        Text("• العملاء + الديون + الأقساط + الموردون + مدفوعات الموردين",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        Text("• المستعمل + السيريال والضمان + المرتجعات + الموظفون والسلف والرواتب",

          color = FenlalorColors.TextPrimary, fontSize = 12.sp)

        // Only this last bullet is Cyan, which sets it apart from the lines above.
        Text("• لوحة القيادة التنفيذية + كارت الصنف + الفروع + الشحن COD + RMA + ETA",

          color = FenlalorColors.Cyan, fontSize = 12.sp)

      }

    }

  }

  /**
   * Save and cancel bodies for the designer form, followed by its field labels: name (required),
   * specialty, phone and email.
   */
  internal val lambda_1819603614: @Composable RowScope.() -> Unit =  { Text("حفظ") }

  internal val lambda_1841685734: @Composable RowScope.() -> Unit =  { Text("إلغاء") }

  internal val lambda_363660157: @Composable() () -> Unit =  { Text("الاسم *") }

  internal val lambda_1311245146: @Composable() () -> Unit =  { Text("التخصص") }

  internal val lambda_1552942459: @Composable() () -> Unit =  { Text("الهاتف") }

  internal val lambda_1794639772: @Composable() () -> Unit =  { Text("البريد الإلكتروني") }

}
