/*
 * Fetches executive analytics for the day count now in the shared range state and publishes the
 * result to the shared data state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.ExecutiveAnalytics

import kotlinx.coroutines.CoroutineScope

/** Reloads the analytics for the currently chosen day range. */
internal class ExecutiveDashboardLoad(
    private val studio: EnterpriseStudiosRepository,
    private val rangeDays: MutableIntState,
    private val data: MutableState<ExecutiveAnalytics?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The range is read once per call, so a later range change needs another call.
        data.value = studio.getExecutiveAnalytics(rangeDays.intValue)
    }
}
