package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.ExecutiveAnalytics

import kotlinx.coroutines.CoroutineScope

/** Reloads the analytics for the currently chosen day range. */
private class ExecutiveDashboardLoad(
    private val studio: EnterpriseStudiosRepository,
    private val rangeDays: MutableIntState,
    private val data: MutableState<ExecutiveAnalytics?>
) : suspend CoroutineScope.() -> Unit {
    /**
     * The range is read when this runs, not when it is built. If the fetch throws, the previous
     * analytics stay shown.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        data.value = studio.getExecutiveAnalytics(rangeDays.intValue)
    }
}
