/*
 * Holds the fixed pieces of a screen's transfer, wallet-line, recharge and service UI as
 * composable lambdas kept in object fields. The pieces are search placeholder text, icons, field
 * labels, button contents, dialog titles and empty-state banners. None of the lambdas takes a
 * parameter or reads outside state, so what each draws depends only on constant text and theme
 * colors. The receiver type decides where each can be passed: RowScope lambdas fill row-scoped
 * slots such as button content, LazyItemScope lambdas run only inside lazy-list items, and plain
 * lambdas fill label, placeholder, icon or title slots. Because they are object properties, each
 * lambda is built once and every read returns that same instance.
 */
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
 * The object is internal, so these values are visible only inside this module.
 */
internal object ComposableSingletonsWalletsServicesScreenKt {
  internal val transferSearchPlaceholder: @Composable () -> Unit =
      {
          Text(text = "بحث برقم الهاتف أو الشبكة...")
      }

  /**
   * A null contentDescription leaves the icon without any text for accessibility services; the
   * gold tint overrides the icon's default content color.
   */
  internal val transferSearchIcon: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null,
          tint = FenlalorColors.gold)
      }

  /**
   * The RowScope receiver places the icon and then the text side by side in the order they are
   * written, so swapping the two calls moves the icon to the other side.
   */
  internal val clearAllButtonContent: @Composable RowScope.() -> Unit =
      {
          Icon(imageVector = Icons.Filled.DeleteSweep, contentDescription = null)
          Text(text = "حذف الكل")
      }

  /**
   * The LazyItemScope receiver restricts this banner to use as the content of a lazy-list item.
   */
  internal val noTransfersBanner:
      @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.AutoMirrored.Filled.SendToMobile, "لا توجد تحويلات مسجلة")
      }

  /**
   * This is the same icon and tint as serviceDeleteIcon, but a separate instance. Changing one
   * does not change the other.
   */
  internal val transferDeleteIcon: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.DeleteOutline,
          contentDescription = null,
          tint = FenlalorColors.rose)
      }

  /**
   * Pairs a SIM icon with the empty-list message in the same way as the transfers banner.
   */
  internal val noWalletLinesBanner: @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.Filled.SimCard, "لا توجد خطوط محافظ مضافة")
      }

  /**
   * Unlike the other button contents, this one sets its own color, size and weight, so the
   * enclosing button's defaults do not apply to this text.
   */
  internal val rechargeButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+ تغذية",
              color = FenlalorColors.cyan,
              fontSize = 11.5.sp,
              fontWeight = FontWeight.Bold,
          )
      }

  /**
   * Shares the banner layout with the other two empty states; only the icon and message differ.
   */
  internal val noServicesBanner: @Composable LazyItemScope.() -> Unit =
      {
          EmptyStateBanner(Icons.Filled.Receipt, "لا توجد خدمات مسجلة")
      }

  /**
   * The rose tint matches the text color of lineDeleteButtonContent, so delete actions share one
   * color.
   */
  internal val serviceDeleteIcon: @Composable () -> Unit =
      {
          Icon(
          imageVector = Icons.Filled.DeleteOutline,
          contentDescription = null,
          tint = FenlalorColors.rose)
      }

  internal val transferSaveButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ وإرسال")
      }

  /**
   * This cancel text is repeated in lineCancelButtonContent, rechargeCancelButtonContent and
   * serviceCancelButtonContent as separate instances, so changing the wording means editing all
   * four.
   */
  internal val transferCancelButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  /**
   * Dialog titles pair goldSoft with bold. serviceDialogTitle follows the same style.
   */
  internal val transferDialogTitle: @Composable () -> Unit = {
      Text(text = "تسجيل عملية محفظة ومزامنتها", color = FenlalorColors.goldSoft, fontWeight =
          FontWeight.Bold)
  }

  /**
   * The asterisk is only part of the label text; nothing here checks that the field is filled.
   */
  internal val customerPhoneLabel: @Composable () -> Unit = {
      Text(text = "رقم العميل *")
  }

  internal val transferAmountLabel: @Composable () -> Unit =
      {
          Text(text = "المبلغ *")
      }

  /**
   * This label has no asterisk, unlike the customer phone and amount labels.
   */
  internal val commissionLabel: @Composable () -> Unit =
      {
          Text(text = "العمولة")
      }

  internal val lineSaveButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ")
      }

  /**
   * This is the only line-dialog button text that sets a color, rose, which marks it as the
   * destructive choice.
   */
  internal val lineDeleteButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "حذف",
              color = FenlalorColors.rose,
          )
      }

  internal val lineCancelButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  /**
   * The three line labels that end in an asterisk match the required marking used in the transfer
   * dialog.
   */
  internal val lineNameLabel: @Composable () -> Unit = {
      Text(text = "اسم الخط *")
  }

  internal val simNumberLabel: @Composable () -> Unit = {
      Text(text = "رقم الشريحة *")
  }

  internal val lineProviderLabel: @Composable () -> Unit = {
      Text(text = "الشبكة")
  }

  internal val currentBalanceLabel: @Composable () -> Unit = {
      Text(text = "الرصيد الحالي")
  }

  internal val dailyLimitLabel: @Composable () -> Unit = {
      Text(text = "الحد اليومي")
  }

  internal val monthlyLimitLabel: @Composable () -> Unit = {
      Text(text = "الحد الشهري")
  }

  internal val confirmRechargeButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "تأكيد التغذية")
      }

  internal val rechargeCancelButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  /**
   * This asterisk-marked label is the only field label in the recharge group.
   */
  internal val rechargeAmountLabel: @Composable () -> Unit = {
      Text(text = "مبلغ التغذية المضاف *")
  }

  internal val serviceSaveButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "حفظ")
      }

  internal val serviceCancelButtonContent: @Composable RowScope.() -> Unit =
      {
          Text(text = "إلغاء")
      }

  /**
   * Uses the same goldSoft-and-bold style as transferDialogTitle.
   */
  internal val serviceDialogTitle: @Composable () -> Unit = {
      Text(text = "تسجيل خدمة دفع / شحن", color = FenlalorColors.goldSoft, fontWeight =
          FontWeight.Bold)
  }

  /**
   * None of the four service labels carries an asterisk, unlike the transfer and line labels.
   */
  internal val serviceTypeLabel: @Composable () -> Unit = {
      Text(text = "نوع الخدمة")
  }

  internal val serviceTargetLabel: @Composable () -> Unit = {
      Text(text = "الرقم / الحساب")
  }

  internal val serviceAmountLabel: @Composable () -> Unit = {
      Text(text = "المبلغ")
  }

  internal val serviceFeeLabel: @Composable () -> Unit = {
      Text(text = "الرسوم")
  }
}
