/*
 * Builds the app's main Compose screen from the topic repository state, the history data and the
 * navigation flags kept in saveable state. On each recomposition it works out one current screen
 * from these flags in a fixed priority order and registers a back handler that clears only the
 * flag behind that screen. It then animates the swap to that screen. Backup files can arrive
 * through an incoming intent or the import picker, and both paths set one pending backup that
 * shows a confirmation dialog before restoring. Export, import and restore run in a
 * composition-scoped coroutine and report through a shared snackbar host.
 */
package com.bralalix.latenotif.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bralalix.latenotif.catalog.CatalogSearch
import com.bralalix.latenotif.catalog.CatalogSuggestions
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryData
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.transfer.BackupFile
import kotlinx.coroutines.launch

/** Main screen content shown by [MainActivity.onCreate]. */
internal class MainOnCreateContent(
    private val repository: TopicRepository,
    private val history: HistoryRepository,
    private val activity: MainActivity,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The repository state is nullable, and nothing inside the Box is drawn until it holds a
        // value.
        val state by repository.state.collectAsStateWithLifecycle()
        val historyData by history.data.collectAsStateWithLifecycle()
        // The navigation flags use rememberSaveable, so the current screen survives activity
        // recreation.
        val tool = rememberSaveable { mutableStateOf<Tool?>(null) }
        // The pending backup uses plain remember, so an open import dialog is not kept across
        // activity recreation.
        val backup = remember { mutableStateOf<BackupFile?>(null) }
        val topicId = rememberSaveable { mutableStateOf<String?>(null) }
        val apps = rememberSaveable { mutableStateOf(false) }
        val browsingCatalog = rememberSaveable { mutableStateOf(false) }
        val entryKey = rememberSaveable { mutableStateOf<String?>(null) }
        val setup = rememberSaveable { mutableStateOf(false) }
        // The catalog starts as null and is set once loadCatalog returns; until then entry lookups
        // yield null and suggestions stay empty.
        val catalog = produceState<CatalogSearch?>(null) { loadCatalog(activity) }
        val snackbar = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        val incoming = activity.incoming.collectAsStateWithLifecycle()
        // The current value is copied to a local so it can key the effect: each new value cancels
        // the previous run and calls importIncoming again.
        val intent = incoming.value
        LaunchedEffect(intent) { activity.importIncoming(incoming, backup, scope, snackbar) }
        val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
            // The state is read when the picker returns, so the export does nothing if the user
            // cancelled or no state has loaded yet.
            val current = state ?: return@rememberLauncherForActivityResult
            val uri = it ?: return@rememberLauncherForActivityResult
            scope.launch { ExportBackupJob(activity, uri, current, scope, snackbar).perform() }
        }
        val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
            val uri = it ?: return@rememberLauncherForActivityResult
            scope.launch { ImportBackupJob(activity, uri, backup, scope, snackbar).perform() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LateTheme.colors.ground),
            contentAlignment = Alignment.TopStart,
        ) {
            state?.let { appState ->
                val topic = appState.topics.find { it.id == topicId.value }
                // An entry key alone does not open the entry screen; the catalog must be loaded
                // and must contain the key.
                val entry = entryKey.value?.let { catalog.value?.findEntry(it) }
                // Missing history falls back to an empty HistoryData, so screens never receive
                // null.
                val data = historyData ?: HistoryData()
                val searched = catalog.value
                // Each topic id is resolved through the loaded catalog, and the map is rebuilt on
                // every recomposition while the catalog is present.
                val suggestions = searched?.let { search ->
                    CatalogSuggestions.all(appState.topics) { id -> search.findEntry(id)?.entry }
                } ?: emptyMap()
                // The first matching branch wins, so the flags stack. For example, with topicId
                // and entryKey both set the entry screen shows, and clearing entryKey falls back
                // to the topic screen.
                val screen = when {
                    tool.value == Tool.HISTORY -> Screen.HISTORY
                    tool.value == Tool.STATS -> Screen.STATS
                    tool.value == Tool.SHORTCUTS -> Screen.SHORTCUTS
                    tool.value == Tool.BACKUP -> Screen.BACKUP
                    setup.value -> Screen.SETUP
                    apps.value -> Screen.APPS
                    entry != null -> Screen.ENTRY
                    browsingCatalog.value -> Screen.CATALOG
                    topic != null -> Screen.TOPIC
                    else -> Screen.HOME
                }
                // Each handler clears only the flag that selected this screen, so repeated back
                // presses walk down the priority list. HOME registers none, which leaves back to
                // the system.
                when (screen) {
                    Screen.HISTORY, Screen.STATS, Screen.SHORTCUTS, Screen.BACKUP -> BackHandler { tool.value = null }
                    Screen.SETUP -> BackHandler { setup.value = false }
                    Screen.APPS -> BackHandler { apps.value = false }
                    Screen.ENTRY -> BackHandler { entryKey.value = null }
                    Screen.CATALOG -> BackHandler { browsingCatalog.value = false }
                    Screen.TOPIC -> BackHandler { topicId.value = null }
                    Screen.HOME -> {}
                }
                // Keying on screen makes every change of selected screen animate, with direction
                // taken from comparing the two depths; equal depths count as forward.
                AnimatedContent(
                    screen,
                    transitionSpec = {
                        // Slide forward when going deeper, backward when returning.
                        val direction = if (targetState.depth >= initialState.depth) 1 else -1
                        (slideInHorizontally { direction * it / 5 } + fadeIn()) togetherWith
                            (slideOutHorizontally { -direction * it / 5 } + fadeOut())
                    },
                    label = "screen",
                ) { shown ->
                    MainScreenContent(
                        appState, data, history, repository, tool, scope, export, import,
                        activity, setup, apps,
                        entry, entryKey, browsingCatalog, topicId, topic, suggestions, snackbar,
                        backup, catalog,
                    )(this, shown)
                }
                backup.value?.let { file ->
                    ImportDialog(
                        file,
                        { backup.value = null },
                        {
                            // The dialog is cleared before the restore starts, so it closes at
                            // once and cannot trigger a second restore while the first is running.
                            backup.value = null
                            scope.launch { announceImport(repository, file, scope, snackbar) }
                        },
                    )
                }
                // The snackbar sits above the navigation bar inset plus 88dp of extra bottom
                // padding.
                SnackbarHost(
                    snackbar,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(bottom = 88.dp),
                )
            }
        }
    }
}
