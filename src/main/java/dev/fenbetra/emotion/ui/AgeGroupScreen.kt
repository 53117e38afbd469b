/*
 * Shows an age-group picker: a scrollable column with a title, a heading and an explanatory note,
 * then one radio row per AdAudience entry, then a Continue button. The chosen entry's name is kept
 * in saveable state. Continue converts that name back to an AdAudience through fromStored and
 * passes it to the caller's onContinue.
 */
package dev.fenbetra.emotion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenbetra.emotion.ads.AdAudience

@Composable
fun AgeGroupScreen(onContinue: (AdAudience) -> Unit) {
    // Holds the selected entry's name rather than the entry itself; it stays null until a row is
    // tapped, which keeps Continue disabled.
    var choice by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "E-motion",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Choose your age group",
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = "We use an age group to set privacy protections. Only your choice is saved on this device." +
                " You can change it in Play options.",
        )

        // selectableGroup marks the rows as a single radio group for accessibility services.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Adds one row per enum entry, in declaration order. The whole row is the click
            // target, at least 48dp tall, and tagged "age-" plus the entry name for tests.
            AdAudience.entries.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = choice == option.name,
                            onClick = { choice = option.name },
                            role = Role.RadioButton,
                        )
                        .testTag("age-${option.name}")
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = choice == option.name,
                        onClick = null,
                    )
                    Text(
                        text = option.label,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
        }

        Button(
            onClick = {
                choice?.let { onContinue(AdAudience.fromStored(it)) }
            },
            enabled = choice != null,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("age-continue"),
        ) {
            Text("Continue")
        }
    }
}
