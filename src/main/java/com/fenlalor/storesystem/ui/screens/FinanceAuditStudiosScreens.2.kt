/*
 * Builds the treasury-transfer part of a finance screen: two rows of treasury chips for the source
 * and the destination, amount and note fields, and submit and cancel buttons. All data lives in
 * Compose MutableState holders that the caller passes in. The small read and set helpers only
 * unwrap or assign those values. A shared boolean flag is set true by the two-treasury check and
 * false by the cancel button. Repository work runs in coroutines launched on the caller's scope,
 * so each click handler returns at once.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.TreasuryItem
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading the value inside a composable makes that composable recompose whenever the value
 * changes.
 */
private fun readInt(state: MutableIntState): Int = state.intValue

private fun readTreasuries(state: MutableState<List<TreasuryItem>>): List<TreasuryItem> = state.value

private fun readTransfers(state: MutableState<List<TreasuryTransferItem>>): List<TreasuryTransferItem> = state.value

private fun readSelectedTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// A transfer needs at least two treasuries; otherwise only a toast is shown.
private fun checkTwoTreasuries(context: Context, state: MutableState<List<TreasuryItem>>, state1: MutableState<Boolean>) {
    // The size is read at click time. With zero or one treasury the flag is left as it was, not
    // reset to false.
    if (readTreasuries(state).size < 2) {
        Toast.makeText(context, "يلزم وجود خزينتين على الأقل", Toast.LENGTH_SHORT).show()
    } else setFlag(state1, true)
}

private fun readText1(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readText5(state: MutableState<String>): String = state.value

private fun submitIfNotBlank(scope: CoroutineScope, state: MutableState<String>, repository: EnterpriseStudiosRepository, item: TreasuryItem, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>, state5: MutableState<String>) {
    // isBlank treats whitespace-only text such as "  " as empty, so nothing is launched in that
    // case.
    if (readText1(state).isBlank()) return
    // The holders themselves are passed on, not snapshots of their values. The first text state is
    // also handed over together with the five others.
    scope.launch { submitTransferRequest(repository, item, state, state1, state2, state3, state4, state5) }
}

private fun readFromTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readToTreasury(state: MutableState<TreasuryItem?>): TreasuryItem? = state.value

private fun readAmount(state: MutableState<String>): String = state.value

private fun readNote(state: MutableState<String>): String = state.value

@Composable
private fun treasuriesFormContent(state: MutableState<List<TreasuryItem>>, state1: MutableState<TreasuryItem?>, state2: MutableState<TreasuryItem?>, state3: MutableState<String>, state4: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("السحب من:", color = FenlalorColors.rose, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list is read inside the row's content lambda, and items(list.size) builds one
            // chip per index of the current treasury list.
            val list = readTreasuries(state)
            // Every chip in this row gets the source-selection holder, so this row only drives the
            // "from" choice.
            items(list.size) { i ->
                TreasuryItemChip(list[i], state1)
            }
        }
        Text("الإيداع في:", color = FenlalorColors.emerald, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val list = readTreasuries(state)
            // This row reads the same list but passes the destination holder. The same treasury
            // can therefore be picked on both sides.
            items(list.size) { i ->
                TreasuryItemChip(list[i], state2)
            }
        }
        val s2 = readAmount(state3)
        // A decimal keyboard only shapes what is typed; the field still holds any string, so the
        // amount is parsed only on submit.
        val options = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        val modifier2 = Modifier.fillMaxWidth()
        // The raw text goes straight to setAmount with no validation while typing.
        FenlalorTextField(value = s2, onValueChange = { str -> setAmount(state3, str) }, modifier = modifier2, label = { amountLabel() }, keyboardOptions = options)
        val s3 = readNote(state4)
        val modifier3 = Modifier.fillMaxWidth()
        FenlalorTextField(value = s3, onValueChange = { str -> setNote(state4, str) }, modifier = modifier3, label = { noteLabel() })
    }
}

@Composable
private fun treasuriesSubmitButton(scope: CoroutineScope, repository: EnterpriseStudiosRepository, context: Context, state: MutableState<TreasuryItem?>, state1: MutableState<TreasuryItem?>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>) {
    // The lambda captures the holders, so submitTransfer reads the selections and amount as they
    // are at the moment of the click.
    Button(
        onClick = { submitTransfer(scope, state, state1, state2, repository, state3, context, state4) },
        colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
    ) { submitLabel() }
}

private fun submitTransfer(scope: CoroutineScope, state: MutableState<TreasuryItem?>, state1: MutableState<TreasuryItem?>, state2: MutableState<String>, repository: EnterpriseStudiosRepository, state3: MutableState<String>, context: Context, state4: MutableState<String>) {
    val item = readFromTreasury(state)
    val item1 = readToTreasury(state1)
    val d = readAmount(state2).toDoubleOrNull()
    // A null amount becomes 0.0, so an unparsable amount is still submitted, as zero.
    val d1 = (d ?: 0.0).toDouble()
    // If either treasury is unselected the click does nothing and shows no message.
    if (item != null && item1 != null) {
        scope.launch { submitTransferAmount(repository, item, item1, d1, state3, context, state4) }
    }
}

@Composable
private fun treasuriesCancelButton(state: MutableState<Boolean>) {
    // Only the flag is cleared; the selections, amount and note keep their values in their states.
    OutlinedButton(onClick = { setFlag(state, false) }) { cancelLabel() }
}
