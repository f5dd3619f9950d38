/*
 * Builds the app's main screen after login from a single piece of saved state, `activeTab`, which
 * holds `HOME`, `MODULES` or the title of a module in `shellModules`. `MainShell` looks that title
 * up to find the open module. It then chooses the body: that module's screen, the `ModulesGrid`
 * search and tiles, or the `DashboardHome` figures. Tiles are derived from `shellModules`, with
 * colours cycled from a palette. The small helper classes turn the filtered tile list into the
 * key, span, content-type and content callbacks of a `LazyVerticalGrid`. Sync and server-health
 * values come from `SyncCoordinator` flows, and two dialogs handle sync details and logout
 * confirmation.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.DeliveryDining
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SimCard
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.DesignServices
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DashboardSummary
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import com.fenlalor.storesystem.ui.theme.SectionHeader
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── الأقسام ─────────────────────────────────────────────────────────────────

/**
 * One module of MainShell: its tile (title, icon, and a line the module search also reads) and
 * the screen the tile opens. onBack returns to the module grid.
 */
data class ShellModule(
    val title: String,
    val icon: ImageVector,
    val sub: String = "",
    val content: @Composable (session: UserSessionState, onBack: () -> Unit) -> Unit,
)

/**
 * The modules of MainShell in tile order, one line each; a screen joins the app with its line, e.g.
 * ShellModule("المخزن", Icons.Rounded.Inventory2, "منتجات، إكسسوارات، جرد") { _, _ -> InventoryScreen() },
 */
val shellModules: List<ShellModule> = listOf(
    ShellModule("نقطة البيع", Icons.Rounded.PointOfSale, "كاشير، باركود، فواتير، عرض سعر") { _, _ -> PosScreen() },
    ShellModule("المخزن", Icons.Rounded.Inventory2, "منتجات، إكسسوارات، جرد") { _, _ -> InventoryScreen() },
    ShellModule("العملاء والديون", Icons.Rounded.Groups, "عملاء، ديون، أقساط، كشف حساب") { _, _ -> CustomersDebtsScreen() },
    ShellModule("الصيانة", Icons.Rounded.Build, "موبايل، لابتوب، سوفتوير") { _, _ -> MaintenanceScreen() },
    ShellModule("الخزائن والبنوك", Icons.Rounded.AccountBalance, "خزائن، حسابات بنكية، تحويلات") { _, _ -> TreasuriesScreen() },
    ShellModule("عمولات الموظفين", Icons.Rounded.WorkspacePremium, "عمولات المبيعات والصيانة وصرفها") { _, _ -> CommissionsScreen() },
    ShellModule("الضرائب ETA والرقابة", Icons.Rounded.VerifiedUser, "فاتورة ضريبية، استثناءات، سجل العمليات، قوالب واتساب") { _, _ -> EtaAndSecurityScreen() },
    ShellModule("الخزنة والمصروفات", Icons.Rounded.AccountBalanceWallet, "إيداع وسحب، ورديات، تقفيل يومي") { _, _ -> FinanceScreen() },
    ShellModule("الموردون والمستعمل", Icons.Rounded.LocalShipping, "موردون، مشتريات، أجهزة مستعملة، سيريال وضمان، مرتجعات") { _, _ -> SupplyUsedScreen() },
    ShellModule("الموارد البشرية", Icons.Rounded.Badge, "موظفين، حضور وانصراف، سلف، مرتبات") { _, _ -> HrScreen() },
    ShellModule("المحافظ والخدمات", Icons.Rounded.SimCard, "فودافون كاش، خطوط المحافظ وتغذيتها، خدمات دفع وشحن") { _, _ -> WalletsServicesScreen() },
    ShellModule("Excel والباركود", Icons.Rounded.QrCode2, "استيراد وتصدير Excel / CSV، قوالب، طباعة ملصقات باركود") { _, _ -> ExcelAndBarcodeStudioScreen() },
    ShellModule("التقارير", Icons.Rounded.Assessment, "فواتير المبيعات وبحثها، الملخص المالي لفترة، تفاصيل فاتورة") { _, _ -> ReportsScreen() },
    ShellModule("لوحة القيادة التنفيذية", Icons.Rounded.Insights, "مبيعات، أرباح، مصروفات، طرق الدفع، الأصناف الأكثر مبيعاً") { _, _ -> ExecutiveDashboardScreen() },
    ShellModule("كارت الصنف", Icons.Rounded.Timeline, "حركة الصنف: مشتريات، مبيعات، مرتجعات، هالك، تحويلات") { _, _ -> ItemMovementScreen() },
    ShellModule("الفروع", Icons.Rounded.AccountTree, "فروع، أرصدة الفروع، تحويل مخزون بين الفروع وسجله") { _, _ -> BranchesScreen() },
    ShellModule("الإعدادات", Icons.Rounded.Settings, "بيانات المحل، طابعة البلوتوث، نسخ احتياطي، قفل برقم سري") { session, _ -> SettingsScreen(session) },
    ShellModule("العروض والتنبيهات", Icons.Rounded.LocalOffer, "نواقص المخزن، كوبونات خصم، باقات مجمّعة") { _, _ -> PromosAndAlertsScreen() },
    ShellModule("المصممون والنظام", Icons.Rounded.DesignServices, "مصممون، حالة الحساب والمزامنة، تشخيص السيرفر") { session, _ -> DesignersAndSystemScreen(session) },
    ShellModule("التوصيل والشحن", Icons.Rounded.DeliveryDining, "طلبات أونلاين، دفع عند الاستلام COD، بوليصة شحن، تتبع") { _, _ -> DeliveryOrdersScreen() },
    ShellModule("ضمان الوكيل RMA", Icons.Rounded.Shield, "مطالبات ضمان، إرسال للتوكيل، استبدال") { _, _ -> RmaClaimsScreen() },
)

// ── قطع الشريط ──────────────────────────────────────────────────────────────

/**
 * One entry in the dock, picked out by key.
 */
private data class DockTabItem(
    val key: String,
    val label: String,
    val icon: ImageVector
)

/**
 * A single dashboard shortcut, drawn with its own icon tint.
 */
private data class DashQuickItem(
    val dest: String,
    val title: String,
    val icon: ImageVector,
    val tint: Color
)

/**
 * `MainShell` fills both `key` and `label` from the module title, so selecting a tile stores the
 * title in `activeTab`. `color` is the palette entry at the module's index.
 */
private data class ModuleNavTile(val key: String, val label: String, val sub: String, val icon: ImageVector, val color: Color)

/**
 * Click handler that switches the active tab to this tile's key.
 */
private class ModuleNavTileClickAction(
    private val tile: ModuleNavTile,
    private val activeTab: MutableState<String>
) : () -> Unit {
    // Storing the title is enough to open the module: on the next recomposition `MainShell` finds
    // it with `firstOrNull` on the title and shows its content.
    override fun invoke() {
        activeTab.value = tile.key
    }
}

/**
 * Kept as a class instance so `TileContent` can `remember` one drawer per tile and theme instead
 * of allocating a lambda on each draw. For a 300×200 tile the glow is centred at (54, 0) with
 * radius 210.
 */
private class ModuleNavTileDrawBehind(
    private val tile: ModuleNavTile,
    private val isLight: Boolean
) : (DrawScope) -> Unit {
    /**
     * The circle uses the same centre and radius as the gradient, so the glow fades to transparent
     * exactly at the circle's edge. The parts above the top edge fall outside the tile.
     */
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

/**
 * Holds the filtered list that `ModulesGrid` passes to the grid, and is called once per visible
 * index from the grid's item content. `ModulesGrid` builds a new one on each recomposition, so it
 * always reads the current `shown` list.
 */
private class TileItem(
    private val items: List<ModuleNavTile>,
    private val isLight: Boolean,
    private val activeTab: MutableState<String>
) {
    /**
     * `index` comes from the same `shown` list whose size was given to `items`, so it is always in
     * range.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // With a search active, index 0 can be a different tile from before, which is why the
        // click handler below is keyed on the tile.
        val tile = items[index]
        // Keyed on tile so the handler follows the tile now at this index rather than an earlier
        // one.
        val onClick = remember(tile) { ModuleNavTileClickAction(tile, activeTab) }

        // The tile colour is tinted at 0.25 alpha in light theme and 0.3 in dark.
        FenlalorCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            containerColor = tile.color.copy(alpha = if (isLight) 0.25f else 0.3f),
            content = { TileContent(tile, isLight) }
        )
    }
}

// Maps an item index to the key of the item at that index.
private class TileItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> { override fun invoke(i: Int) = key(items[i]) }

// Maps an item index to the grid span of the item at that index.
private class TileItemSpan<T>(private val span: LazyGridItemSpanScope.(T) -> GridItemSpan, private val items: List<T>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> { override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i]) }

// Maps an item index to the content type of the item at that index.
private class TileContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> { override fun invoke(i: Int) = contentType(items[i]) }

// Default content type for tile items: always null.
private object TileNullType : Function1<Any?, Nothing?> { override fun invoke(it: Any?) = null }

// Shared, stateless composable lambdas used by MainShell.
internal object MainShellSingletons {
    /** Nothing here captures changing state, so one shared instance of each can be reused. */
    internal val backIcon: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // The auto-mirrored arrow flips under a right-to-left layout direction, so it points
            // the correct way beside the Arabic labels.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "رجوع",
                modifier = Modifier.size(20.dp),
                tint = FenlalorColors.gold
            )
        }
    }

    /**
     * Passed as `FenlalorTextField`'s placeholder slot in `ModulesGrid`.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "ابحث في الأقسام (كاشير، صيانة، Excel، ETA...)")
    }

    internal val searchIcon: @Composable () -> Unit = {
        // A null contentDescription makes accessibility services treat this icon as decorative and
        // skip it.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = FenlalorColors.gold
        )
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = FenlalorColors.textMuted
        )
    }

    /**
     * Used as the `AlertDialog` title slot of the sync dialog.
     */
    internal val syncDialogTitle: @Composable () -> Unit = {
        Text(
            text = "تفاصيل وحالة المزامنة السحابية",
            color = FenlalorColors.goldSoft,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * These take a RowScope receiver so they fit slots expecting RowScope content, such as
     * Material 3 button content.
     */
    internal val syncNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "مزامنة الآن", fontWeight = FontWeight.Bold)
    }

    internal val pingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "فحص الاتصال")
    }

    internal val healthLabel: @Composable RowScope.() -> Unit = {
        Text(text = "صحة الخادم")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق")
    }
}

/**
 * Runs from the sync dialog's coroutine scope, so it suspends until the sync finishes before
 * showing anything, and the dialog stays open meanwhile.
 */
internal suspend fun syncNowAndToast(context: Context) {
    // The first result value is ignored; only the message reaches the user.
    val (_, message) = SyncCoordinator.syncNowWithFeedback(context)
    // The coroutine resumes on the scope's dispatcher after the suspend call, so the toast is
    // shown from the thread that launched it.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Writes into the `pingStatus` state owned by `MainShell`. The sync dialog shows that text as soon
 * as it becomes non-blank.
 */
suspend fun pingSyncStatus(context: Context, pingStatus: MutableState<String>) {
    val result = SyncCoordinator.diagnoseSyncConnection(context)
    // Set only after the diagnosis returns; if it throws, the status stays unchanged.
    pingStatus.value = result
}

// ── الشريط الرئيسي ────────────────────────────────────────────────────────────

private const val HOME = "home"
/**
 * `HOME` and `MODULES` share one key space with module titles in `activeTab`. None of the listed
 * titles equals either of them, so `openModule` is null on these two tabs.
 */
private const val MODULES = "modules"

/**
 * The app after login: a dashboard, the module tiles with their search, the sync status, the
 * licence badge, the account with logout and the light/dark switch. A module's key is its title.
 */
@Composable
fun MainShell(
    session: UserSessionState,
    licenseStatus: DeviceLicenseStatus,
    onUseLocalWork: () -> Unit,
    onLogout: () -> Unit,
) {
    // Used to toggle the theme and is passed to every `SyncCoordinator` call made from the
    // dialogs.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the tab survives activity recreation through `rememberSaveable`. The query, dialog
    // flags and ping text below use plain `remember` and reset when that happens.
    val activeTab = rememberSaveable { mutableStateOf(HOME) }
    // The query lives here rather than in `ModulesGrid`, so leaving the grid to open a module and
    // coming back keeps the search text.
    val query = remember { mutableStateOf("") }
    val showSync = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    // The last ping result stays in this state, so it is still shown when the sync dialog is
    // opened again, as long as `MainShell` remains in composition.
    val pingStatus = remember { mutableStateOf("") }
    // Each new value emitted by these flows recomposes the badge and any open dialog, so the sync
    // details update live.
    val sync by SyncCoordinator.syncState.collectAsState()
    val health by SyncCoordinator.serverHealth.collectAsState()
    val isLight = FenlalorThemeState.isLightMode
    // Seven colours, reused in a cycle by the tile mapping below.
    val palette = listOf(FenlalorColors.gold, FenlalorColors.cyan, FenlalorColors.emerald, FenlalorColors.violet, FenlalorColors.rose, FenlalorColors.amber, FenlalorColors.blue)
    // The colour is `palette[i % 7]`. For example, the module at index 9 gets `palette[2]`
    // (emerald) and index 14 gets `palette[0]` (gold).
    val tiles = shellModules.mapIndexed { i, m -> ModuleNavTile(m.title, m.title, m.sub, m.icon, palette[i % palette.size]) }
    // Null on `HOME`, on `MODULES` and on any saved title that no longer matches a module. It
    // drives the back button, the header title, the body choice and whether the dock is shown.
    val openModule = shellModules.firstOrNull { it.title == activeTab.value }

    // Vertical order: header row, badge row, the weighted body, then the dock when no module is
    // open.
    Column(Modifier.fillMaxSize().background(FenlalorColors.bgDeep)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back always goes to the module grid, even when the module was opened from a
            // dashboard shortcut.
            if (openModule != null) IconButton(onClick = { activeTab.value = MODULES }, content = MainShellSingletons.backIcon)
            Column(Modifier.weight(1f)) {
                // The module's title when one is open, otherwise the user's display name. A blank
                // display name falls back to the username.
                Text(openModule?.title ?: session.displayName.ifBlank { session.username }, color = FenlalorColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The tenant number appears only for cloud sessions. Local sessions get a fixed
                // label instead.
                val mode = if (session.isCloud) "حساب سحابي • متجر رقم ${session.tenantId}" else "عمل محلي على هذا الجهاز"
                Text("@${session.username} • $mode", color = FenlalorColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon shows the mode a tap switches to: the dark-mode icon while the light theme
            // is active, and the reverse.
            IconButton(onClick = { FenlalorThemeState.toggle(context) }) {
                Icon(if (isLight) Icons.Rounded.DarkMode else Icons.Rounded.LightMode, contentDescription = if (isLight) "الوضع الداكن" else "الوضع الفاتح", tint = FenlalorColors.gold)
            }
            // Only opens the confirmation dialog. `onLogout` runs from that dialog's confirm
            // button.
            IconButton(onClick = { showLogout.value = true }) {
                Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "تسجيل الخروج", tint = FenlalorColors.rose)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The colour and icon check the flags in different orders. If `isError` and `syncing`
            // are both true, the badge is rose (error colour) but shows the `Sync` icon.
            val syncColor = if (sync.isError) FenlalorColors.rose else if (sync.syncing) FenlalorColors.cyan else FenlalorColors.emerald
            // Tapping the sync badge opens the sync details dialog.
            ShellBadge(if (sync.syncing) Icons.Rounded.Sync else if (sync.isError) Icons.Rounded.CloudOff else Icons.Rounded.CloudDone, sync.statusText, syncColor) { showSync.value = true }
            // Licensed: a check mark with the masked serial, or "PRO" when the serial is blank.
            // Unlicensed: the short badge text, or the remaining-time text when that is blank.
            val licenseText = if (licenseStatus.isLicensed) "✓ مفعّل (${licenseStatus.serialMasked.ifBlank { "PRO" }})" else licenseStatus.shortBadgeAr.ifBlank { licenseStatus.remainingTextAr }
            // The licence badge has no icon, and tapping it calls `onUseLocalWork`.
            ShellBadge(null, licenseText, if (licenseStatus.isLicensed) FenlalorColors.emerald else FenlalorColors.cyan, onUseLocalWork)
        }
        // `weight(1f)` gives the body all the height left between the top rows and the dock.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The module screen gets the session and a back callback that returns to the grid,
                // the same as the header's back button.
                openModule != null -> openModule.content(session) { activeTab.value = MODULES }
                // Any other value, including `HOME` or a stale module title, falls through to the
                // dashboard. In the stale case neither dock tab shows as selected.
                activeTab.value == MODULES -> ModulesGrid(tiles, query, isLight, activeTab)
                else -> DashboardHome(tiles, activeTab)
            }
        }
        // The dock is hidden while a module is open, so the header's back button is the shown way
        // back to the grid.
        if (openModule == null) {
            val dock = listOf(DockTabItem(HOME, "الرئيسية", Icons.Rounded.Dashboard), DockTabItem(MODULES, "الأقسام", Icons.Rounded.GridView))
            Row(Modifier.fillMaxWidth().background(FenlalorColors.cardBg).navigationBarsPadding().padding(6.dp)) {
                for (tab in dock) {
                    // Only `HOME` or `MODULES` can match here, because module titles never reach
                    // the dock while it is visible.
                    val selected = activeTab.value == tab.key
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { activeTab.value = tab.key }.padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(tab.icon, contentDescription = null, tint = if (selected) FenlalorColors.gold else FenlalorColors.textMuted)
                        Text(tab.label, color = if (selected) FenlalorColors.gold else FenlalorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // The dialog's content reads `sync`, `health` and `pingStatus` directly, so results from its
    // own buttons appear without reopening it.
    if (showSync.value) {
        AlertDialog(
            onDismissRequest = { showSync.value = false },
            title = MainShellSingletons.syncDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("الحالة: ${sync.statusText}", color = if (sync.isError) FenlalorColors.rose else FenlalorColors.textPrimary)
                    // A blank last-sync time is shown as a dash rather than an empty value.
                    Text("آخر مزامنة: ${sync.lastSyncTime.ifBlank { "—" }}", color = FenlalorColors.textSecondary)
                    Text("تغييرات بانتظار الرفع: ${sync.dirtyCount}", color = FenlalorColors.textSecondary)
                    if (sync.lastErrorDetail.isNotBlank()) Text("تفاصيل الخطأ: ${sync.lastErrorDetail}", color = FenlalorColors.rose, fontSize = 12.sp)
                    Text("الخادم: ${FenlalorCloudClient.normalizeBaseUrl(session.baseUrl).removePrefix("https://")}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                    if (pingStatus.value.isNotBlank()) Text(pingStatus.value, color = FenlalorColors.cyan, fontSize = 12.sp)
                    // `health` stays null until a health check has produced a value, and the whole
                    // health section is hidden until then.
                    health?.let { h ->
                        Text("صحة الخادم: ${h.status} • ${h.roundTripMs} ms", color = if (h.ok) FenlalorColors.emerald else FenlalorColors.rose, fontSize = 12.sp)
                        // Each service's Arabic name is used, falling back to its English name
                        // when blank. Stopped services are shown in rose.
                        for (svc in h.services) Text("• ${svc.nameAr.ifBlank { svc.nameEn }}: ${if (svc.ok) "تعمل" else "متوقفة"} • ${svc.latencyMs} ms", color = if (svc.ok) FenlalorColors.textSecondary else FenlalorColors.rose, fontSize = 12.sp)
                        if (h.error.isNotBlank()) Text(h.error, color = FenlalorColors.rose, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Row {
                    // Both confirm actions run in `MainShell`'s `rememberCoroutineScope`, which is
                    // cancelled if `MainShell` leaves composition.
                    TextButton(onClick = { scope.launch { syncNowAndToast(context) } }, content = MainShellSingletons.syncNowLabel)
                    TextButton(onClick = { scope.launch { pingSyncStatus(context, pingStatus) } }, content = MainShellSingletons.pingLabel)
                }
            },
            // The health check sits with the close button, so the dialog's button rows wrap on a narrow screen.
            dismissButton = {
                Row {
                    // The result is not read here. It reaches the dialog through the
                    // `serverHealth` flow collected into `health`.
                    TextButton(onClick = { scope.launch { SyncCoordinator.checkServerHealth(context) } }, content = MainShellSingletons.healthLabel)
                    TextButton(onClick = { showSync.value = false }, content = MainShellSingletons.closeLabel)
                }
            },
            containerColor = FenlalorColors.cardElevated,
        )
    }
    // Confirming closes the dialog before calling `onLogout`, so the dialog flag is already false
    // whatever `onLogout` then does.
    if (showLogout.value) {
        AlertDialog(
            onDismissRequest = { showLogout.value = false },
            title = { Text("تسجيل الخروج", fontWeight = FontWeight.ExtraBold) },
            text = { Text("هل تريد الخروج من حساب ${session.displayName.ifBlank { session.username }}؟", color = FenlalorColors.textSecondary) },
            confirmButton = { TextButton(onClick = { showLogout.value = false; onLogout() }) { Text("خروج", color = FenlalorColors.rose, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { showLogout.value = false }) { Text("إلغاء", color = FenlalorColors.textMuted) } },
            containerColor = FenlalorColors.cardElevated,
        )
    }
}

/** A small pill in the bar (sync status, licence); a tap runs onClick. */
@Composable
private fun ShellBadge(icon: ImageVector?, text: String, color: Color, onClick: () -> Unit) {
    // A 999.dp corner radius is larger than half of any badge's height, so the shape is a full
    // pill. The fill is the colour at 0.14 alpha and the border at 0.45 alpha.
    Surface(onClick = onClick, shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.14f), border = BorderStroke(1.dp, color.copy(alpha = 0.45f))) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (icon != null) Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(15.dp))
            // Limited to one line with no ellipsis, so long sync or licence text is cut off at the
            // badge edge.
            Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** The home tab: today's figures from getDashboardSummary and shortcuts to the first modules. */
@Composable
private fun DashboardHome(tiles: List<ModuleNavTile>, activeTab: MutableState<String>) {
    val context = LocalContext.current
    // Each new tick from the data-changed flow reruns the load below, so the figures refresh after
    // data changes.
    val tick by SyncCoordinator.dataChangedTick.collectAsState()
    // Starts as an empty `DashboardSummary` and keeps the previous figures while a reload is
    // running.
    val summary = remember { mutableStateOf(DashboardSummary()) }
    // A new tick cancels any unfinished load and starts again. The repository query runs on the IO
    // dispatcher, and the result is assigned back on the effect's own context.
    LaunchedEffect(tick) {
        summary.value = withContext(Dispatchers.IO) { StoreRepository(context).getDashboardSummary() }
    }
    val d = summary.value
    val kpis = listOf(
        Triple("مبيعات اليوم", "${fmtMoney(d.todaySales)} (${d.todaySalesCount} فاتورة)", FenlalorColors.gold),
        Triple("ربح اليوم", fmtMoney(d.todayProfit), FenlalorColors.emerald),
        Triple("مبيعات الشهر", fmtMoney(d.monthSales), FenlalorColors.cyan),
        Triple("رصيد الخزينة", fmtMoney(d.safeBalance), FenlalorColors.violet),
        Triple("تحويلات اليوم", "${fmtMoney(d.todayTransfers)} (${d.todayTransfersCount})", FenlalorColors.blue),
        Triple("عمولة التحويلات", fmtMoney(d.todayTransfersComm), FenlalorColors.blue),
        Triple("مصروفات اليوم", fmtMoney(d.todayExpenses), FenlalorColors.rose),
        Triple("الأصناف / النواقص", "${d.productsCount} / ${d.lowStockCount}", FenlalorColors.amber),
        Triple("قيمة المخزون شراء", fmtMoney(d.stockCostValue), FenlalorColors.amber),
        Triple("قيمة المخزون بيع", fmtMoney(d.stockSellValue), FenlalorColors.amber),
        Triple("صيانة مفتوحة", "${d.openMaintCount}", FenlalorColors.cyan),
        Triple("أقساط متأخرة", "${d.overdueInstCount}", FenlalorColors.rose),
        Triple("إجمالي الديون", fmtMoney(d.totalDebtsRemain), FenlalorColors.rose),
    )
    // The shortcuts are the first four `shellModules` in list order. Their `dest` is the module
    // title, so a tap opens that module directly instead of the grid.
    val quick = tiles.take(4).map { DashQuickItem(it.key, it.label, it.icon, it.color) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("لوحة المتابعة اليومية", "أرقام اليوم من قاعدة بيانات هذا المتجر")
        // The 13 figures split into 7 rows of two, with the last row holding a single card.
        for (row in kpis.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((label, value, color) in row) {
                    FenlalorCard(Modifier.weight(1f), borderColor = color.copy(alpha = 0.4f)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(label, color = FenlalorColors.textMuted, fontSize = 11.5.sp)
                            Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Pads a one-card row with an equal-weight spacer, so the last card stays half
                // width like the others instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // False only when `shellModules` is empty.
        if (quick.isNotEmpty()) {
            SectionHeader("وصول سريع")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (q in quick) {
                    // Each shortcut card gets an equal share of the row's width.
                    FenlalorCard(Modifier.weight(1f).clickable { activeTab.value = q.dest }) {
                        Column(Modifier.fillMaxWidth().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(q.icon, contentDescription = null, tint = q.tint)
                            Text(q.title, color = FenlalorColors.textPrimary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/** The modules tab: the search field and the grid of module tiles it filters by title and line. */
@Composable
private fun ModulesGrid(tiles: List<ModuleNavTile>, query: MutableState<String>, isLight: Boolean, activeTab: MutableState<String>) {
    // Surrounding spaces are dropped, so "  ETA " searches for "ETA", and a query of only spaces
    // counts as blank.
    val q = query.value.trim()
    // A blank query shows every tile. Otherwise a tile matches when its title or its sub line
    // contains the query, ignoring case; for example "excel" matches the tile titled "Excel
    // والباركود".
    val shown = tiles.filter { q.isBlank() || it.label.contains(q, ignoreCase = true) || it.sub.contains(q, ignoreCase = true) }
    val tileItem = TileItem(shown, isLight, activeTab)
    // The grid state is remembered, so the scroll position survives recompositions caused by
    // typing.
    val gridState = rememberLazyGridState()
    // A new search shows its matches from the top.
    LaunchedEffect(q) { gridState.scrollToItem(0) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Edits go straight into the query state held by `MainShell`, which recomposes this grid
        // with a new filter.
        FenlalorTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = MainShellSingletons.searchPlaceholder,
            leadingIcon = MainShellSingletons.searchIcon,
            trailingIcon = if (query.value.isEmpty()) null else { { IconButton(onClick = { query.value = "" }, content = MainShellSingletons.clearIcon) } },
            singleLine = true,
        )
        // Separates "no modules at all" from "no module matches". The grid is still composed
        // below, just with no items.
        if (shown.isEmpty()) EmptyStateBanner(Icons.Rounded.Apps, if (tiles.isEmpty()) "لا توجد أقسام بعد" else "لا يوجد قسم بهذا الاسم")
        // `Adaptive(150.dp)` fits as many columns of at least 150dp as the width allows. A
        // 336dp-wide grid gets 2 columns, since 3 would need 466dp including the 8dp gaps.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            state = gridState,
            contentPadding = PaddingValues(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item is keyed by module title, so titles must stay unique: the lazy grid
            // rejects duplicate keys. Every tile spans one column and has a null content type.
            items(shown.size, TileItemKey({ it.key }, shown), TileItemSpan({ GridItemSpan(1) }, shown), TileContentType(TileNullType, shown)) { i -> tileItem(this, i) }
        }
    }
}

/**
 * Draws a tile's inner content: the glow, icon, title and sub line.
 */
@Composable
private fun TileContent(tile: ModuleNavTile, isLight: Boolean) {
    // Keyed on the tile and the theme, so a theme switch or a different tile at this position
    // builds a new glow with the right alpha and colour.
    val glow = remember(tile, isLight) { ModuleNavTileDrawBehind(tile, isLight) }
    // `drawBehind` comes before `padding`, so the glow covers the whole tile area, padding
    // included.
    Column(Modifier.fillMaxWidth().drawBehind(glow).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(tile.icon, contentDescription = null, tint = tile.color, modifier = Modifier.size(28.dp))
        Text(tile.label, color = FenlalorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        // A blank sub line is left out entirely. A long one is cut to two lines with an ellipsis.
        if (tile.sub.isNotBlank()) Text(tile.sub, color = FenlalorColors.textMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
