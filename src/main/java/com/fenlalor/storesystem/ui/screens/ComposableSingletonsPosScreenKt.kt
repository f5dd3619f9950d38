/*
 * Holds fixed composable content for the point-of-sale screen. Its texts cover product search,
 * cart quantity controls, serial/IMEI selection, discounts, payment methods and invoice printing
 * or sharing. No-receiver lambdas are wrapped with composableLambdaInstance under a fixed key,
 * while lambdas with a RowScope or LazyItemScope receiver are plain literals. Each value is built
 * once when the object initialises and is read by callers as a slot argument; none holds mutable
 * state of its own, and no call order is needed.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

/**
 * Each lambda here captures no local values, so one shared instance serves every call site and no
 * new lambda is allocated on each recomposition. Texts and colours come only from literals and
 * FenlalorColors, so editing one here changes every screen spot that is handed this lambda.
 */
internal object ComposableSingletonsPosScreenKt {
  /**
   * Each key is a fixed integer that identifies this lambda's group to the composer; the keys in
   * this object are all distinct, and a new wrapped lambda should get a distinct key as well.
   */
  internal val lambda1: @Composable () -> Unit = composableLambdaInstance(
      key = 528219922,
      tracked = false,
  ) @Composable {
      // Reads "Search by name, barcode or IMEI...", a hint text for a search field.
      Text(text = "ابحث بالاسم أو الباركود أو IMEI...")
  } as @Composable () -> Unit

  internal val lambda2: @Composable () -> Unit = composableLambdaInstance(
      key = 1678052209,
      tracked = false,
  ) @Composable {
      // A null contentDescription keeps this decorative icon out of accessibility announcements;
      // the gold tint replaces the default content colour.
      Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = FenlalorColors.gold)
  } as @Composable () -> Unit

  internal val lambda3: @Composable () -> Unit = composableLambdaInstance(
      key = -991444643,
      tracked = false,
  ) @Composable {
      // Unlike the search icon, this one has a spoken description, "scan barcode", so screen
      // readers announce it.
      Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = "مسح باركود")
  } as @Composable () -> Unit

  internal val lambda4: @Composable () -> Unit = composableLambdaInstance(
      key = 1949009407,
      tracked = false,
  ) @Composable {
      // "All" at 11.5 sp; a fractional size is accepted because .sp also works on a Double.
      Text(text = "الكل", fontSize = 11.5.sp)
  } as @Composable () -> Unit

  /**
   * A RowScope receiver matches the content slot of Material buttons, so this and the other
   * RowScope lambdas are meant as button labels. Lambdas with a receiver are plain literals: a
   * composableLambdaInstance cast to a receiver type fails Kotlin's arity check at run time.
   */
  internal val lambda5: @Composable RowScope.() -> Unit = {
      Text(text = "إفراغ", color = FenlalorColors.rose)
  }

  internal val lambda6: @Composable () -> Unit = composableLambdaInstance(
      key = 228403998,
      tracked = false,
  ) @Composable {
      // Sized to 16 dp and tinted cyan; its description is the literal "IMEI".
      Icon(
          imageVector = Icons.Default.QrCode,
          contentDescription = "IMEI",
          modifier = Modifier.size(16.dp),
          tint = FenlalorColors.cyan,
      )
  } as @Composable () -> Unit

  internal val lambda7: @Composable () -> Unit = composableLambdaInstance(
      key = 1256886677,
      tracked = false,
  ) @Composable {
      // This minus icon and the plus icon in lambda8 share an 18 dp size and differ only in icon
      // and tint (rose versus emerald), so change a size in both.
      Icon(
          imageVector = Icons.Default.RemoveCircleOutline,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = FenlalorColors.rose,
      )
  } as @Composable () -> Unit

  internal val lambda8: @Composable () -> Unit = composableLambdaInstance(
      key = 2074782038,
      tracked = false,
  ) @Composable {
      Icon(
          imageVector = Icons.Default.AddCircleOutline,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = FenlalorColors.emerald,
      )
  } as @Composable () -> Unit

  /**
   * An icon, a 4 dp gap, then the bold label "price quote"; the row receiver lays these three out
   * side by side in that order.
   */
  internal val lambda9: @Composable RowScope.() -> Unit = {
      Icon(
          imageVector = Icons.Default.Description,
          contentDescription = null,
          modifier = Modifier.size(17.dp),
          tint = FenlalorColors.gold,
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text(
          text = "عرض سعر",
          color = FenlalorColors.goldSoft,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
      )
  }

  /**
   * The LazyItemScope receiver makes this an item of a lazy list. It shows "No matching items"
   * with the hint "Add items from the store screen or sync".
   */
  internal val lambda10: @Composable LazyItemScope.() -> Unit = {
      EmptyStateBanner(
          icon = Icons.Default.Inventory,
          title = "لا توجد أصناف مطابقة",
          subtitle = "أضف أصنافاً من شاشة المخزن أو قم بالمزامنة",
      )
  }

  internal val lambda11: @Composable () -> Unit = composableLambdaInstance(
      key = -1738654655,
      tracked = false,
  ) @Composable {
      // "Quantity", unstyled, so it takes its style from the text style around it, as does
      // lambda12's "Unit price".
      Text(text = "الكمية")
  } as @Composable () -> Unit

  internal val lambda12: @Composable () -> Unit = composableLambdaInstance(
      key = 687591146,
      tracked = false,
  ) @Composable {
      Text(text = "سعر الوحدة")
  } as @Composable () -> Unit

  /**
   * "Update", and lambda14 reads "Cancel".
   */
  internal val lambda13: @Composable RowScope.() -> Unit = {
      Text(text = "تحديث")
  }

  /**
   * Same text as lambda28, but a separate instance, so editing one leaves the other unchanged.
   */
  internal val lambda14: @Composable RowScope.() -> Unit = {
      Text(text = "إلغاء")
  }

  internal val lambda15: @Composable () -> Unit = composableLambdaInstance(
      key = 1439363889,
      tracked = false,
  ) @Composable {
      // "Choose the sold serial / IMEI" in bold cyan, matching the tint of the IMEI icon in
      // lambda6.
      Text(text = "اختر السيريال / IMEI المباع", color = FenlalorColors.cyan, fontWeight = FontWeight.Bold)
  } as @Composable () -> Unit

  /**
   * "Close"; lambda33 holds the same text as a separate instance, so each must be edited on its
   * own.
   */
  internal val lambda16: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق")
  }

  internal val lambda17: @Composable () -> Unit = composableLambdaInstance(
      key = 1509430066,
      tracked = false,
  ) @Composable {
      // "Confirm payment and issue invoice" in bold soft gold.
      Text(text = "تأكيد الدفع وإصدار الفاتورة", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold)
  } as @Composable () -> Unit

  internal val lambda18: @Composable () -> Unit = composableLambdaInstance(
      key = 504822849,
      tracked = false,
  ) @Composable {
      // "Discount code (Promo)", paired with lambda19's "Apply".
      Text(text = "كود خصم (Promo)")
  } as @Composable () -> Unit

  internal val lambda19: @Composable RowScope.() -> Unit = {
      Text(text = "تطبيق")
  }

  internal val lambda20: @Composable () -> Unit = composableLambdaInstance(
      key = 1658702757,
      tracked = false,
  ) @Composable {
      // "Additional manual discount (EGP)"; the currency is fixed in the label text.
      Text(text = "خصم يدوي إضافي (ج.م)")
  } as @Composable () -> Unit

  internal val lambda21: @Composable () -> Unit = composableLambdaInstance(
      key = 107429807,
      tracked = false,
  ) @Composable {
      // Lambdas 21 to 23 read "Cash", "Wallet" and "Visa".
      Text(text = "كاش")
  } as @Composable () -> Unit

  internal val lambda22: @Composable () -> Unit = composableLambdaInstance(
      key = 884373144,
      tracked = false,
  ) @Composable {
      Text(text = "محفظة")
  } as @Composable () -> Unit

  internal val lambda23: @Composable () -> Unit = composableLambdaInstance(
      key = 1134474423,
      tracked = false,
  ) @Composable {
      Text(text = "فيزا")
  } as @Composable () -> Unit

  internal val lambda24: @Composable () -> Unit = composableLambdaInstance(
      key = 1587676842,
      tracked = false,
  ) @Composable {
      // "Amount paid".
      Text(text = "المبلغ المدفوع")
  } as @Composable () -> Unit

  internal val lambda25: @Composable () -> Unit = composableLambdaInstance(
      key = -449266051,
      tracked = false,
  ) @Composable {
      // "Cash", written with a different Arabic word from lambda21's label.
      Text(text = "نقدي")
  } as @Composable () -> Unit

  internal val lambda26: @Composable () -> Unit = composableLambdaInstance(
      key = 1437480910,
      tracked = false,
  ) @Composable {
      // "Invoice notes".
      Text(text = "ملاحظات الفاتورة")
  } as @Composable () -> Unit

  /**
   * "Save and issue invoice" in bold.
   */
  internal val lambda27: @Composable RowScope.() -> Unit = {
      Text(text = "حفظ وإصدار الفاتورة", fontWeight = FontWeight.Bold)
  }

  internal val lambda28: @Composable RowScope.() -> Unit = {
      Text(text = "إلغاء")
  }

  internal val lambda29: @Composable () -> Unit = composableLambdaInstance(
      key = -1876507789,
      tracked = false,
  ) @Composable {
      // The embedded newline splits this into two lines. The first says the invoice was recorded,
      // stock and treasury were updated and synced to the cloud; the second asks the user to
      // choose a print or share type.
      Text(
          text = "تم تسجيل الفاتورة وتحديث المخزن والخزنة ومزامنتها سحابياً.\nاختر نوع الطباعة أو المشاركة:",
          color = FenlalorColors.textPrimary,
          fontSize = 13.sp,
      )
  } as @Composable () -> Unit

  /**
   * Lambdas 30 to 32 label the three output choices: WhatsApp, PDF on A4, and 80mm Bluetooth
   * printing.
   */
  internal val lambda30: @Composable RowScope.() -> Unit = {
      Text(text = "واتساب")
  }

  internal val lambda31: @Composable RowScope.() -> Unit = {
      Text(text = "PDF / A4")
  }

  internal val lambda32: @Composable RowScope.() -> Unit = {
      Text(text = "بلوتوث 80mm")
  }

  internal val lambda33: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق")
  }
}
