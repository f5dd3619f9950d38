package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import java.io.File

// Photo section of a maintenance ticket: before/after phase chips, capture and
// gallery buttons, and a horizontal list of the attached photos.
@Composable
private fun maintenanceScreenLambda47Content(
    list: List<File>,
    state: MutableState<String>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    launcher1: ManagedActivityResultLauncher<String, Uri?>,
    state1: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected only when the stored phase string equals its label exactly, so
            // any other value leaves both chips unselected.
            FilterChip(selected = maintenanceScreenLambda34(state) == "قبل الصيانة", onClick = { maintenanceScreenLambda35(state, "قبل الصيانة") }, label = { ComposableSingletonsMaintenanceScreen.lambda505745341App() })
            FilterChip(selected = maintenanceScreenLambda34(state) == "بعد الصيانة", onClick = { maintenanceScreenLambda35(state, "بعد الصيانة") }, label = { ComposableSingletonsMaintenanceScreen.lambda339806932App() })
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Capture and gallery buttons take equal halves of the row through the matching
            // weights.
            Button(onClick = { maintenanceScreenLambda47Capture(this, launcher, context) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)), content = { ComposableSingletonsMaintenanceScreen.lambda1609120143App() })
            OutlinedButton(onClick = { launcher1.launch("image/*") }, modifier = Modifier.weight(1f), content = { ComposableSingletonsMaintenanceScreen.lambda2035406541App() })
        }
        // With no attached files, a hint replaces the photo row entirely.
        if (list.isEmpty()) {
            Text("لا توجد صور مرفقة لهذه التذكرة بعد. التقط صورة للجهاز عند الاستلام لتوثيق حالته.", color = FenlalorColors.textMuted, fontSize = 12.sp)
        } else {
            LazyRow(Modifier.height(170.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // File names serve as item keys, so they must be unique within the list; duplicate
                // keys make the lazy row throw.
                items(list.size, key = { list[it].name }) { i ->
                    val f = list[i]
                    Card(modifier = Modifier.width(150.dp).fillMaxSize(), colors = CardDefaults.cardColors(containerColor = FenlalorColors.bgSoft), border = ButtonDefaults.outlinedButtonBorder) {
                        Column(Modifier.padding(6.dp)) {
                            // Crop fills the 110dp frame, trimming any part of the photo that does
                            // not match its aspect ratio.
                            AsyncImage(model = f, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(6.dp)))
                            // The phase is read back only from the file name: any file without
                            // "_before_" is labelled as after maintenance, so capture must name
                            // files with that marker.
                            Text(if (f.name.contains("_before_")) "قبل الصيانة" else "بعد الصيانة", color = FenlalorColors.textMuted, fontSize = 10.sp)
                            // Deleting a photo bumps the counter so the list is reloaded
                            IconButton(onClick = { runCatching { f.delete() }; state1.intValue++ }) { Icon(Icons.Outlined.Delete, null, tint = FenlalorColors.danger) }
                        }
                    }
                }
            }
        }
    }
}
