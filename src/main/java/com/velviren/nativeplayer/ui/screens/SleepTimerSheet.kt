/*
 * Shows a dialog of sleep-timer choices and reports each pick only through the callbacks it is
 * given. It holds no state of its own, so the caller decides what each choice starts or stops and
 * whether the dialog closes afterwards.
 */
package com.velviren.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Dialog for starting a sleep timer, pausing at the end of the track, or cancelling the timer. */
@Composable
fun SleepTimerSheet(
    onDismiss: () -> Unit,
    onMinutes: (Int) -> Unit,
    onEndOfTrack: () -> Unit,
    onCancel: () -> Unit,
) {
    // A dismiss request, such as back or a tap outside, and the Close button both call onDismiss;
    // none of the choices below closes the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Sleep timer") },
        text = {
            Column {
                Text("Pause JPlayer automatically so you can drift off.")
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Each chip passes its own minute count, so tapping "30 min" calls
                    // onMinutes(30); the 60-minute chip below is built separately but works the
                    // same way.
                    listOf(15, 30).forEach { m ->
                        AssistChip(onClick = { onMinutes(m) }, label = { Text("$m min") })
                    }
                    AssistChip(onClick = { onMinutes(60) }, label = { Text("60 min") })
                }
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { onEndOfTrack() }) { Text("Pause at end of track") }
                TextButton(onClick = { onCancel() }) { Text("Cancel timer") }
            }
        },
    )
}
