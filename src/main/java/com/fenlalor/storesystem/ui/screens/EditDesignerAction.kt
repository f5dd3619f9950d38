/*
 * A no-argument callback that writes its designer into the shared editing state, so Compose
 * readers of that state recompose with it.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.DesignerItem

internal class EditDesignerAction(
    private val designer: DesignerItem,
    private val editing: MutableState<DesignerItem?>
) : Function0<Unit> {
    override fun invoke() {
        editing.value = designer
    }
}
