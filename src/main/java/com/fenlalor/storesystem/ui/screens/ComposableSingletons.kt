package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.SendToMobile
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

/**
 * Each val is created once when the object loads, so every use gets the same lambda instance. None
 * of them captures state, which is what makes sharing possible. Content that needs screen state
 * cannot be added here and needs a lambda built at the call site.
 */
internal object `ComposableSingletons$WalletsServicesScreenKt` {
  internal val `lambda$371845193`: @Composable () -> Unit =
      {
          Text(text = "بحث برقم الهاتف أو الشبكة...")
      }

  /**
   * A null contentDescription makes screen readers skip this icon, so the meaning has to come from
   * nearby text.
   */
  internal val `lambda$1133726504`: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null,
          tint = FenlalorColors.gold)
      }

  /**
   * The RowScope receiver means this is content for a Row-based slot such as a button. The icon
   * and the text are placed side by side in that order.
   */
  internal val `lambda$_2036066257`: @Composable RowScope.() -> Unit =
      {
          Icon(imageVector = Icons.Filled.DeleteSweep, contentDescription = null)
          Text(text = "حذف الكل")
      }

  /**
   * The LazyItemScope receiver means this is content for a lazy list item. It shows a banner when
   * there are no transfers to list.
   */
  internal val `lambda$_1166606848`:
      @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.AutoMirrored.Filled.SendToMobile, "لا توجد تحويلات مسجلة")
      }

  /**
   * This is the same icon and tint as lambda$1425753582, but a separate instance. Changing one
   * does not change the other.
   */
  internal val `lambda$473762485`: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.DeleteOutline,
          contentDescription = null,
          tint = FenlalorColors.rose)
      }

  internal val `lambda$_295300503`: @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.Filled.SimCard, "لا توجد خطوط محافظ مضافة")
      }

  /**
   * The size is in sp, so it scales with the user's font-size setting. 11.5.sp grows to about
   * 17.25 at 1.5× scale.
   */
  internal val `lambda$_1895572803`: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+ تغذية",
              color = FenlalorColors.cyan,
              fontSize = 11.5.sp,
              fontWeight = FontWeight.Bold,
          )
      }

  internal val `lambda$_1151192183`: @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.Filled.Receipt, "لا توجد خدمات مسجلة")
      }

  internal val `lambda$1425753582`: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.DeleteOutline,
          contentDescription = null,
          tint = FenlalorColors.rose)
      }

  internal val `lambda$_1239710650`: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ وإرسال")
      }

  internal val `lambda$_278754110`: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  /**
   * Dialog titles pair goldSoft with bold. lambda$_1858011671 follows the same style.
   */
  internal val `lambda$1524219314`: @Composable () -> Unit = {
      Text(text = "تسجيل عملية محفظة ومزامنتها", color = FenlalorColors.goldSoft, fontWeight =
          FontWeight.Bold)
  }

  internal val `lambda$1573522725`: @Composable () -> Unit = {
      Text(text = "رقم العميل *")
  }

  internal val `lambda$_639489599`: @Composable () -> Unit =
      {
          Text(text = "المبلغ *")
      }

  internal val `lambda$_1034859734`: @Composable () -> Unit =
      {
          Text(text = "العمولة")
      }

  internal val `lambda$1777401484`: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ")
      }

  internal val `lambda$_684779558`: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "حذف",
              color = FenlalorColors.rose,
          )
      }

  internal val `lambda$2095809396`: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  internal val `lambda$1362358093`: @Composable () -> Unit = {
      Text(text = "اسم الخط *")
  }

  internal val `lambda$1497253764`: @Composable () -> Unit = {
      Text(text = "رقم الشريحة *")
  }

  internal val `lambda$432286533`: @Composable () -> Unit = {
      Text(text = "الشبكة")
  }

  internal val `lambda$_632680698`: @Composable () -> Unit = {
      Text(text = "الرصيد الحالي")
  }

  internal val `lambda$1862034737`: @Composable () -> Unit = {
      Text(text = "الحد اليومي")
  }

  internal val `lambda$803927336`: @Composable () -> Unit = {
      Text(text = "الحد الشهري")
  }

  internal val `lambda$931885123`: @Composable RowScope.() -> Unit =
      {
          Text(text = "تأكيد التغذية")
      }

  internal val `lambda$1038794055`: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  internal val `lambda$1507144900`: @Composable () -> Unit = {
      Text(text = "مبلغ التغذية المضاف *")
  }

  internal val `lambda$590049149`: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ")
      }

  internal val `lambda$651315449`: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  internal val `lambda$_1858011671`: @Composable () -> Unit = {
      Text(text = "تسجيل خدمة دفع / شحن", color = FenlalorColors.goldSoft, fontWeight =
          FontWeight.Bold)
  }

  internal val `lambda$_1722073956`: @Composable () -> Unit = {
      Text(text = "نوع الخدمة")
  }

  internal val `lambda$154687365`: @Composable () -> Unit = {
      Text(text = "الرقم / الحساب")
  }

  internal val `lambda$1876861496`: @Composable () -> Unit = {
      Text(text = "المبلغ")
  }

  internal val `lambda$_116716191`: @Composable () -> Unit = {
      Text(text = "الرسوم")
  }
}
