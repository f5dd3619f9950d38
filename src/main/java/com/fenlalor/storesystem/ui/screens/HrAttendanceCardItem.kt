/*
 * Draws one attendance row: takes the AttendanceItem at the given index and passes the
 * HrScreenAttendanceCard built from it as FenlalorCard content; an index outside items throws.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.AttendanceItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

internal class HrAttendanceCardItem(private val items: List<AttendanceItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        FenlalorCard(content = HrScreenAttendanceCard(row))
    }
}
