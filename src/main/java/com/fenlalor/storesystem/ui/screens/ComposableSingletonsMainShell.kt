package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.ui.theme.FenlalorColors

// Shared, stateless composable lambdas used by MainShell.
object `ComposableSingletons$MainShellKt` {
    /**
     * The first argument is the key Compose uses to identify this lambda's group. The false flag
     * marks it untracked, which fits because nothing here captures changing state, so one shared
     * instance can be reused.
     */
    internal val `lambda$-1354589185` = composableLambdaInstance(-1354589185, false, @Composable {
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
    }) as @Composable () -> Unit

    internal val `lambda$-1669948901` = composableLambdaInstance(-1669948901, false, @Composable {
        Text(text = "ابحث في الأقسام (كاشير، صيانة، Excel، ETA...)")
    }) as @Composable () -> Unit

    internal val `lambda$1496402460` = composableLambdaInstance(1496402460, false, @Composable {
        // A null contentDescription makes accessibility services treat this icon as decorative and
        // skip it.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = FenlalorColors.gold
        )
    }) as @Composable () -> Unit

    internal val `lambda$1986598838` = composableLambdaInstance(1986598838, false, @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = FenlalorColors.textMuted
        )
    }) as @Composable () -> Unit

    internal val `lambda$-1277430237` = composableLambdaInstance(-1277430237, false, @Composable {
        Text(
            text = "تفاصيل وحالة المزامنة السحابية",
            color = FenlalorColors.goldSoft,
            fontWeight = FontWeight.ExtraBold
        )
    }) as @Composable () -> Unit

    /**
     * These take a RowScope receiver so they fit slots expecting RowScope content, such as
     * Material 3 button content.
     */
    internal val `lambda$1732144311` = composableLambdaInstance(1732144311, false, @Composable { _: RowScope ->
        Text(text = "مزامنة الآن", fontWeight = FontWeight.Bold)
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$1687126223` = composableLambdaInstance(1687126223, false, @Composable { _: RowScope ->
        Text(text = "فحص الاتصال")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$779354660` = composableLambdaInstance(779354660, false, @Composable { _: RowScope ->
        Text(text = "إغلاق")
    }) as @Composable RowScope.() -> Unit
}
