/*
 * Shows a searchable list of launchable installed apps, where tapping a row switches whether that
 * package is filtered. The app list is loaded once, off the main thread, into a nullable state in
 * which null means still loading. The typed query is normalized and used to filter that list, and
 * apps that were checked when the screen opened are sorted to the top. Each row reads its checked
 * state from filteredApps on every recomposition, while taps go straight to the repository. So a
 * row's box only changes once the caller passes in an updated set.
 */
package com.bralalix.latenotif.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.match.TextNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applications lançables (hors la nôtre), une entrée par package, triées par clé de recherche.
private suspend fun loadInstalledApps(context: Context): List<InstalledApp> = withContext(Dispatchers.Default) {
    val packageManager = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // A package with several launcher activities is returned several times. distinctBy keeps only
    // its first activity, and our own package is dropped before that.
    packageManager.queryIntentActivities(intent, 0)
        .map { it.activityInfo }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .map { info ->
            InstalledApp(
                info.packageName,
                info.applicationInfo.loadLabel(packageManager).toString(),
                runCatching {
                    // A failing icon load gives null instead of aborting the whole list, and the
                    // row then draws a tonal placeholder. Icons are rasterized at 96 by 96 pixels
                    // once here, not on every recomposition.
                    info.applicationInfo.loadIcon(packageManager).toBitmap(96, 96).asImageBitmap()
                }.getOrNull(),
            )
        }
        .sortedBy { it.searchKey }
}

@Composable
fun AppPickerScreen(
    filteredApps: Set<String>,
    repository: TopicRepository,
    onBack: () -> Unit,
) {
    val colors = LateTheme.colors
    val context = LocalContext.current
    // The state starts at null, which the list shows as a loading row. The loader runs once when
    // the screen enters composition, so apps installed while the screen stays open do not appear.
    val apps by produceState<List<InstalledApp>?>(initialValue = null) {
        value = loadInstalledApps(context)
    }
    // rememberSaveable keeps the raw typed text across configuration changes. Only its normalized
    // form below is compared with each searchKey.
    var query by rememberSaveable { mutableStateOf("") }
    // On capture l'état des cases à l'ouverture de l'écran : les cochées remontent
    // en tête, sans se réordonner au fil des cochages.
    val initiallyChecked = remember { filteredApps }

    // Filtrage, puis les applications cochées à l'ouverture remontent en tête.
    val normalizedQuery = TextNormalizer.normalize(query)
    // The only keys are apps and the normalized query, so toggling a row never reorders the list.
    // sortedByDescending on a Boolean puts true first and is stable, so searchKey order holds
    // inside each group. For example, apps A, B, C with only C checked at opening give C, A, B. An
    // empty normalized query keeps every app.
    val visible = remember(apps, normalizedQuery) {
        (apps ?: emptyList())
            .filter { normalizedQuery.isEmpty() || it.searchKey.contains(normalizedQuery) }
            .sortedByDescending { it.packageName in initiallyChecked }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(WindowInsets.safeDrawingCompat()),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        // En-tête qui défile : bouton retour, titre de page, explication, puis la barre de recherche.
        item {
            Column(modifier = Modifier.padding(bottom = 16.dp)) {
                TopBar(onBack, modifier = Modifier.padding(start = 0.dp))
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Applications filtrées", style = pageTitle, color = colors.ink)
                    // The count follows the live filteredApps set, not the snapshot taken at
                    // opening, so it changes as rows are toggled.
                    val explication = (when (filteredApps.size) {
                        0 -> "Aucune application cochée."
                        1 -> "1 application cochée."
                        else -> "${filteredApps.size} applications cochées."
                    }) + " Un cache y est posé sur ce qui parle d'un sujet activé."
                    Text(explication, fontSize = 15.sp, lineHeight = 21.sp, color = colors.muted)
                }
                // Every keystroke updates query, which recomputes the normalized text and the
                // visible list on the next composition.
                SearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "Rechercher une application",
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }

        // While loading, visible is also empty, so apps is checked first. Otherwise the
        // empty-result message would show before any apps arrive.
        if (apps == null) {
            item { LoadingState() }
        } else if (visible.isEmpty()) {
            item {
                Text(
                    "Aucune application trouvée.",
                    color = colors.muted,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }

        // Ligne entière cliquable via toggleable ; la case à cocher est purement décorative.
        // key = packageName : l'état d'une ligne reste attaché à son application quand la liste bouge.
        itemsIndexed(
            items = visible,
            key = { _, it -> it.packageName },
        ) { index, app ->
            val checked = app.packageName in filteredApps
            // toggleable passes the negated checked value to setAppFiltered. Nothing is stored
            // locally, so the row flips only when filteredApps comes back with the package added
            // or removed.
            Row(
                modifier = Modifier
                    .padding(bottom = groupGap)
                    .fillMaxWidth()
                    .clip(groupShape(index, visible.size))
                    .background(colors.surface)
                    .toggleable(
                        value = checked,
                        role = Role.Checkbox,
                        onValueChange = { repository.setAppFiltered(app.packageName, it) },
                    )
                    .heightIn(min = 68.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // With no icon, a rounded tonal box of the same 40 dp keeps every label starting
                // at the same offset.
                app.icon?.let {
                    Image(bitmap = it, contentDescription = null, modifier = Modifier.size(40.dp))
                } ?: Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.tonal),
                )
                Text(
                    text = app.label,
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // onCheckedChange = null makes the Checkbox display-only, so a tap lands on the
                // row's toggleable and triggers exactly one repository call.
                Checkbox(checked = checked, onCheckedChange = null)
            }
        }
    }
}
