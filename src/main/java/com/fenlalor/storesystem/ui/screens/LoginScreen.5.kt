package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Google sign-in pill button, drawn as a bordered surface with a small
// coloured arc mark and a label, plus the small state setters used by the
// login screen.

@Composable

private fun GoogleAuthPillButton(

    text: String,

    enabled: Boolean,

    onClick: () -> Unit

) {

    val shape = RoundedCornerShape(14.dp)

    val containerColor = Color(0xFFF8FAFC)

    val borderColor = Color(0xFFCBD5E1)

    // The Surface gets no enabled flag, so it stays clickable and still shows press feedback while
    // disabled; only the onClick lambda checks enabled.
    Surface(

        modifier = Modifier

            .fillMaxWidth()

            .height(48.dp),

        shape = shape,

        color = containerColor,

        border = BorderStroke(1.dp, borderColor),

        onClick = {

            // Clicks are ignored while the button is disabled
            if (enabled) {

                onClick()

            }

        }

    ) {

        Row(

            modifier = Modifier

                .fillMaxSize()

                .padding(horizontal = 16.dp),

            horizontalArrangement = Arrangement.Center,

            verticalAlignment = Alignment.CenterVertically

        ) {

            Canvas(modifier = Modifier.size(20.dp)) {

                // The stroke is centred on the arc's edge, which spans the full 20dp canvas, so
                // 1.6dp of the 3.2dp width extends past the canvas bounds.
                val strokeWidth = 3.2.dp.toPx()

                val strokeStyle = Stroke(

                    width = strokeWidth,

                    cap = StrokeCap.Round

                )

                // Angles are degrees clockwise from 3 o'clock. The four sweeps are 110 + 80 + 90 +
                // 80 = 360, each ending where the next begins: 200→310, 120→200, 30→120, then
                // 310→390 (back to 30), which closes a full ring.
                drawArc(

                    color = Color(0xFFEA4335),

                    startAngle = 200f,

                    sweepAngle = 110f,

                    useCenter = false,

                    style = strokeStyle

                )

                drawArc(

                    color = Color(0xFFFBBC05),

                    startAngle = 120f,

                    sweepAngle = 80f,

                    useCenter = false,

                    style = strokeStyle

                )

                drawArc(

                    color = Color(0xFF34A853),

                    startAngle = 30f,

                    sweepAngle = 90f,

                    useCenter = false,

                    style = strokeStyle

                )

                // Drawn last, so its round caps overlap the red and green ends at 310 and 30
                // degrees; reordering the calls changes which colour shows at each join.
                drawArc(

                    color = Color(0xFF4285F4),

                    startAngle = 310f,

                    sweepAngle = 80f,

                    useCenter = false,

                    style = strokeStyle

                )

            }

            // This gap separates the 20dp mark from the label; the Row centres both as one group.
            Spacer(modifier = Modifier.width(10.dp))

            Text(

                text = text,

                color = Color(0xFF0F162A),

                fontSize = 14.sp,

                fontWeight = FontWeight.ExtraBold

            )

        }

    }

}

/**
 * Writes intValue directly, so the value is stored unboxed.
 */
private fun setLoginScreenIndex5(state: MutableIntState, value: Int) {
state.intValue = value
}

/**
 * Each setter replaces the whole value, and readers of that state recompose on the next frame.
 */
private fun setLoginScreenText8(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText14(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText17(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText23(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText26(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText29(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText32(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText35(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText38(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText41(state: MutableState<String>, value: String) {
state.value = value
}

internal fun setLoginScreenText47(state: MutableState<String>, value: String) {
state.value = value
}

private fun setLoginScreenText50(state: MutableState<String>, value: String) {
state.value = value
}

internal fun setLoginScreenText56(state: MutableState<String>, value: String) {
state.value = value
}

internal fun setLoginScreenText59(state: MutableState<String>, value: String) {
state.value = value
}
