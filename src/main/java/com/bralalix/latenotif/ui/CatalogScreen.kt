/*
 * Renders the catalogue browser as one lazy list: a sticky search bar, then one of three bodies
 * chosen from the catalogue state and the current query. Query and category are saved UI state;
 * every change re-runs CatalogSearch.search and recomposes the list from its hits. With a
 * non-blank query the hits appear flat with a count and a footer offering to create a topic from
 * the typed text. With a blank query the hits are grouped under category labels, and a card to
 * create an empty topic appears on the « Tout » filter. Each row checks the given topics to mark
 * entries already added.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bralalix.latenotif.catalog.CatalogHit
import com.bralalix.latenotif.catalog.CatalogSearch
import com.bralalix.latenotif.catalog.CatalogSelection
import com.bralalix.latenotif.data.Topic

/**
 * Écran « Parcourir le catalogue » : recherche intégrée via [CatalogSearch],
 * filtre par catégorie, et mention « via «… » » discrète sous les résultats
 * concernés. Un tap ouvre la fiche ; en fin de résultats, « Créer « X » »
 * → sujet vide.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CatalogScreen(
    search: CatalogSearch?,
    topics: List<Topic>,
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
    onCreateEmpty: (String) -> Unit,
) {
    val colors = LateTheme.colors
    val focusManager = LocalFocusManager.current
    // Saved across recreation; an empty query and a null category mean browse mode on the « Tout »
    // filter.
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // Only a change to one of these three keys recomputes the results. A null search yields an
    // empty list, so later code never needs its own null check. The untrimmed query is passed as
    // typed, blank included.
    val results = remember(search, query, category) {
        search?.search(query, category) ?: emptyList()
    }
    // isNotBlank treats whitespace as empty: "  " keeps the browse view, while " chat" enters
    // search mode.
    val searching = query.isNotBlank()

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(WindowInsets.safeDrawingCompat()),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
    ) {
        // Barre de recherche collée en haut de la liste (reste visible pendant le
        // défilement), couverte par un fond opaque pour que le contenu qui défile
        // par-dessous ne s'affiche pas à travers.
        stickyHeader("search") { SearchHeader(colors, query, { query = it }, onBack, focusManager, search) }
        // With no catalogue the text field is also disabled, so the query cannot change and this
        // message stays.
        if (search == null) {
            item {
                Text(
                    "Le catalogue n'a pas pu être chargé.",
                    color = LateTheme.colors.muted,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 8.dp, bottom = groupGap),
                )
            }
        } else if (searching) {
            item { CategoryFilter(selected = category, search = search) { category = it } }
            item {
                Text(
                    "Résultats (${results.size})",
                    color = LateTheme.colors.muted,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = groupGap, bottom = 10.dp),
                )
            }
            // The category appears in each subtitle only under « Tout ». With a filter every row
            // shares one category, so repeating it adds nothing.
            hitRows(results, topics, withCategory = category == null, onOpenEntry = onOpenEntry)
            // The footer gets the query setter so its clear button can reset the query to "" and
            // return to the browse view.
            item { ResultsFooter(results, query, onCreateEmpty) { query = it } }
        } else {
            item { CategoryFilter(selected = category, search = search) { category = it } }
            // The create-empty card appears only on « Tout », not inside a single category.
            if (category == null) item { EmptyCategoryHint(onCreateEmpty) }
            // groupBy keeps the order in which each category id first appears and the result order
            // inside each group: hits A(c1), B(c2), C(c1) give groups [A, C] then [B].
            val groups = results.groupBy { it.category.id }.values
            groups.forEach { group ->
                item(key = "label-${group.first().category.id}") {
                    Text(
                        "— ${group.first().category.name} —",
                        color = LateTheme.colors.muted,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = groupGap, bottom = 10.dp),
                    )
                }
                // withCategory is false because the label above already names the group's
                // category.
                hitRows(group, topics, withCategory = false, onOpenEntry = onOpenEntry)
            }
        }
    }
}

/** Les lignes groupées du catalogue, partagées par la vue « Tout » et les résultats de recherche. */
private fun LazyListScope.hitRows(
    hits: List<CatalogHit>,
    topics: List<Topic>,
    withCategory: Boolean,
    onOpenEntry: (String) -> Unit,
) {
    // Rows are keyed by entry id, and Compose rejects duplicate keys in one list. An entry id must
    // therefore appear only once across all groups shown together. The index and list size go to
    // groupShape so the shape can depend on the row's position in its group.
    itemsIndexed(hits, key = { _, h -> h.entry.id }) { index, hit ->
        val existing = CatalogSelection.findExisting(topics, hit.entry)
        // remember : le callback de la ligne reste le même entre deux recompositions.
        val openEntry = remember(onOpenEntry, hit) { { onOpenEntry(hit.entry.id) } }
        // Modifier order matters here. The bottom padding sits outside clip, background and
        // clickable, so the gap between rows is neither painted nor tappable. The inner padding
        // comes after heightIn, so the 72dp minimum includes it.
        Row(
            modifier = Modifier
                .padding(bottom = groupGap)
                .fillMaxWidth()
                .clip(groupShape(index, hits.size))
                .background(LateTheme.colors.surface)
                .clickable(role = Role.Button, onClick = openEntry)
                .heightIn(min = 72.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            IconTile(LateIcons.category(hit.category.id), size = 44.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = hit.entry.name,
                    color = LateTheme.colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An accent colour marks hits reached through a matched word (via non-null); other
                // hits use muted grey.
                Text(
                    text = subtitle(hit, withCategory),
                    color = if (hit.via != null) LateTheme.colors.accent else LateTheme.colors.muted,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge appears only when findExisting matches the entry to one of the topics, and
            // it takes that topic's colour index.
            if (existing != null) AddedBadge(colorIndex = existing.colorIndex)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = LateTheme.colors.muted)
        }
    }
}

/**
 * Joins the optional parts with " · ". For example, via "chat", category shown "Animaux" and 3
 * words give "via « chat » · Animaux · 3 mots". Only exactly one word is singular, so 0 gives "0
 * mots".
 */
private fun subtitle(hit: CatalogHit, showCategory: Boolean): String {
    val parts = mutableListOf<String>()
    if (hit.via != null) parts.add("via « ${hit.via} »")
    if (showCategory) parts.add(hit.category.name)
    val size = hit.entry.allWords.size
    parts.add(if (size == 1) "1 mot" else "$size mots")
    return parts.joinToString(" · ")
}

// Barre de recherche sticky : opaque pour cacher le contenu qui défile dessous.
@Composable
private fun SearchHeader(
    colors: LateColors,
    query: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    focusManager: FocusManager,
    search: CatalogSearch?,
) {
    // The background is applied before the padding, so the opaque band also covers the 16dp below
    // the field.
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.surface).padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = colors.ink)
        }
        // Results update on every keystroke through onQueryChange. The Search action therefore
        // only clears focus, closing the field's editing state.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            enabled = search != null,
            singleLine = true,
            placeholder = { Text("Rechercher dans le catalogue", color = colors.muted) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        )
    }
}

@Composable
private fun CategoryFilter(selected: String?, search: CatalogSearch, onSelect: (String?) -> Unit) {
    // Uses a horizontal LazyRow inside a LazyColumn item, so only the visible pills are composed.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = groupGap),
    ) {
        item { CategoryPill("Tout", selected == null) { onSelect(null) } }
        // « Tout » always comes first and selects null; each pill is keyed by category id and
        // selects that id.
        items(search.categories.size, key = { search.categories[it].id }) { i ->
            val category = search.categories[i]
            CategoryPill(category.name, selected == category.id) { onSelect(category.id) }
        }
    }
}

/**
 * Wraps SelectChip at a fixed 32dp height, so every filter pill matches.
 */
@Composable
internal fun CategoryPill(label: String, selected: Boolean, onClick: () -> Unit) =
    SelectChip(label, selected, onClick, height = 32.dp)

/** Carte en tête de la vue « Tout » pour créer un sujet vide. */
@Composable
private fun EmptyCategoryHint(onCreateEmpty: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = groupGap),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Passes an empty name: the topic is created without a title taken from any query.
        CreateEmptyCard("Créer un sujet vide", "ajouter un sujet sans fiche", onClick = { onCreateEmpty("") })
    }
}

@Composable
private fun ResultsFooter(results: List<CatalogHit>, query: String, onCreateEmpty: (String) -> Unit, onClearQuery: (String) -> Unit) {
    // No hits replace the whole footer with a centred block offering creation and a clear button.
    if (results.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Both the message and the created name use the trimmed query: "  chat " becomes
            // "chat".
            val label = query.trim()
            Text("Aucune fiche trouvée pour « $label ».", color = LateTheme.colors.muted, style = MaterialTheme.typography.bodyLarge)
            CreateEmptyCard("Créer « $label »", "créer un sujet vide avec ce nom", onClick = { onCreateEmpty(label) })
            OutlinedButton(
                onClick = { onClearQuery("") },
                modifier = Modifier.fillMaxWidth().heightIn(48.dp),
                shape = RoundedCornerShape(24.dp),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            ) { Text("Effacer la recherche", style = MaterialTheme.typography.labelLarge) }
        }
        // The early return stops the ordinary create card below from showing a second time.
        return
    }
    // Spacers on both sides separate the card from the last row and from the list's bottom content
    // padding.
    Spacer(Modifier.height(groupGap))
    CreateEmptyCard(
        title = "Créer « ${query.trim()} »",
        detail = "ajouter un sujet vide avec ce nom",
        onClick = { onCreateEmpty(query.trim()) },
    )
    Spacer(Modifier.height(groupGap))
}

@Composable
internal fun CreateEmptyCard(title: String, detail: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The clip comes before clickable, so the ripple follows the rounded 24dp shape outlined by
    // the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, LateTheme.colors.divider, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(LateTheme.colors.raised),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Add, contentDescription = null, tint = LateTheme.colors.ink) }
        RowTexts(title, detail, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun AddedBadge(colorIndex: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The check mark uses the existing topic's colour, while the word « Ajouté » always uses
        // the accent colour.
        Icon(Icons.Filled.Check, contentDescription = null, tint = LateTheme.colors.topic(colorIndex), modifier = Modifier.size(16.dp))
        Text("Ajouté", color = LateTheme.colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
