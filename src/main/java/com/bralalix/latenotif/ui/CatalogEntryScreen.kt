/*
 * Shows one catalog entry as chips to check: the entry's words, checked as CatalogSelection says
 * for the topic already taken from it, and the words the user adds by hand. Saving hands the
 * checked words to onAddKeywords, which creates the topic or completes the existing one.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bralalix.latenotif.catalog.CatalogEntry
import com.bralalix.latenotif.catalog.CatalogHit
import com.bralalix.latenotif.catalog.CatalogSelection
import com.bralalix.latenotif.data.Topic

/** Fiche du catalogue : cocher les mots à masquer, en ajouter, puis créer ou compléter le sujet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatalogEntryScreen(
    hit: CatalogHit,
    topics: List<Topic>,
    onBack: () -> Unit,
    onAddKeywords: (List<String>) -> Unit,
) {
    val colors = LateTheme.colors
    val entry = hit.entry
    val existing = CatalogSelection.findExisting(topics, entry)
    // Keyed on the entry only: a topics snapshot arriving later must not reset the user's choice.
    val selected = remember(entry.id) { mutableStateOf(ArrayList(CatalogSelection.initialSelection(entry, existing))) }
    val extras = remember(entry.id) { mutableStateOf(ArrayList<String>()) }
    val newWord = remember(entry.id) { mutableStateOf("") }
    val addAction = AddExtraAction(entry, newWord, extras, selected)
    val allWords = entry.allWords + extras.value
    val allChecked = allWords.isNotEmpty() && selected.value.containsAll(allWords)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat())
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 32.dp)
    ) {
        TopBar(onBack)

        Column(Modifier.padding(horizontal = 8.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(entry.name, style = pageTitle, color = colors.ink)
            Text(
                if (existing != null) "${hit.category.name} · déjà dans tes sujets" else hit.category.name,
                color = colors.muted, fontSize = 15.sp
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionLabel("Mots à masquer", "${selected.value.size}/${allWords.size}") }
            TextButton(
                onClick = { selected.value = if (allChecked) ArrayList() else ArrayList(allWords) },
                content = TextButtonLabel(allChecked),
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = WordChipList(entry.allWords, selected.value) { toggle(selected, it) },
        )

        SectionLabel("Tes mots", extras.value.size.toString())
        if (extras.value.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = ExtrasChipRow(extras, selected),
            )
        }
        OutlinedTextField(
            value = newWord.value,
            onValueChange = { newWord.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Ajouter un mot", color = colors.muted) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addAction() }),
            trailingIcon = {
                IconButton(onClick = addAction) {
                    Icon(Icons.Filled.Add, contentDescription = "Ajouter le mot", tint = colors.accent)
                }
            },
        )

        Button(
            onClick = { onAddKeywords(selected.value.toList()) },
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        ) {
            Text(if (existing != null) "Compléter « ${existing.name} »" else "Créer le sujet")
        }
    }
}

/**
 * Adds the typed word, trimmed, to the extras and checks it, then clears the field. A blank word
 * or one the entry or the extras already hold (case aside) is left out.
 */
internal fun addExtra(
    entry: CatalogEntry,
    newWord: MutableState<String>,
    extras: MutableState<ArrayList<String>>,
    selected: MutableState<ArrayList<String>>,
) {
    val word = newWord.value.trim()
    if (word.isEmpty() || (entry.allWords + extras.value).any { it.equals(word, ignoreCase = true) }) return
    // New lists, not in-place edits, so the states see a change and the chips recompose.
    extras.value = ArrayList(extras.value + word)
    selected.value = ArrayList(selected.value + word)
    newWord.value = ""
}

/** Checks [word] when it is not in [selected], unchecks it otherwise. */
internal fun toggle(selected: MutableState<ArrayList<String>>, word: String) {
    selected.value = ArrayList(if (word in selected.value) selected.value - word else selected.value + word)
}
