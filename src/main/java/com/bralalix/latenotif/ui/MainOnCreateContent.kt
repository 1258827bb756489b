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
import androidx.compose.runtime.setValue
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
        var tool by rememberSaveable { mutableStateOf<Tool?>(null) }
        // The pending backup uses plain remember, so an open import dialog is not kept across
        // activity recreation.
        var backup by remember { mutableStateOf<BackupFile?>(null) }
        var topicId by rememberSaveable { mutableStateOf<String?>(null) }
        var apps by rememberSaveable { mutableStateOf(false) }
        var browsingCatalog by rememberSaveable { mutableStateOf(false) }
        var entryKey by rememberSaveable { mutableStateOf<String?>(null) }
        var setup by rememberSaveable { mutableStateOf(false) }
        // The catalog starts as null and is set once loadCatalog returns; until then entry lookups
        // yield null and suggestions stay empty.
        val catalog by produceState<CatalogSearch?>(null) { value = loadCatalog(activity) }
        val toasts = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        // Shows a snackbar message without blocking the caller.
        fun message(text: String) {
            scope.launch { toasts.showSnackbar(text) }
        }

        val incoming by activity.incoming.collectAsStateWithLifecycle()
        // The current value is copied to a local so it can key the effect: each new value cancels
        // the previous run and calls importIntent again.
        val intent = incoming
        LaunchedEffect(intent) { importIntent(intent, { backup = it }, scope, toasts) }
        val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
            // The state is read when the picker returns, so the export does nothing if the user
            // cancelled or no state has loaded yet.
            val current = state ?: return@rememberLauncherForActivityResult
            val uri = it ?: return@rememberLauncherForActivityResult
            scope.launch { exportCatalog(activity, uri, current, scope, toasts) }
        }
        val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
            val uri = it ?: return@rememberLauncherForActivityResult
            scope.launch { importCatalog(activity, uri, { backup = it }, scope, toasts) }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LateTheme.colors.ground),
            contentAlignment = Alignment.TopStart,
        ) {
            state?.let { appState ->
                val topic = appState.topics.find { it.id == topicId }
                // An entry key alone does not open the entry screen; the catalog must be loaded
                // and must contain the key.
                val entry = entryKey?.let { catalog?.findEntry(it) }
                // Missing history falls back to an empty HistoryData, so screens never receive
                // null.
                val data = historyData ?: HistoryData()
                val searched = catalog
                // Each topic id is resolved through the loaded catalog, and the map is rebuilt on
                // every recomposition while the catalog is present.
                val suggestions = searched?.let { search ->
                    CatalogSuggestions.all(appState.topics) { id -> search.findEntry(id)?.entry }
                } ?: emptyMap()
                // The first matching branch wins, so the flags stack. For example, with topicId
                // and entryKey both set the entry screen shows, and clearing entryKey falls back
                // to the topic screen.
                val screen = when {
                    tool == Tool.HISTORY -> Screen.HISTORY
                    tool == Tool.STATS -> Screen.STATS
                    tool == Tool.SHORTCUTS -> Screen.SHORTCUTS
                    tool == Tool.BACKUP -> Screen.BACKUP
                    setup -> Screen.SETUP
                    apps -> Screen.APPS
                    entry != null -> Screen.ENTRY
                    browsingCatalog -> Screen.CATALOG
                    topic != null -> Screen.TOPIC
                    else -> Screen.HOME
                }
                // Each handler clears only the flag that selected this screen, so repeated back
                // presses walk down the priority list. HOME registers none, which leaves back to
                // the system.
                when (screen) {
                    Screen.HISTORY, Screen.STATS, Screen.SHORTCUTS, Screen.BACKUP -> BackHandler { tool = null }
                    Screen.SETUP -> BackHandler { setup = false }
                    Screen.APPS -> BackHandler { apps = false }
                    Screen.ENTRY -> BackHandler { entryKey = null }
                    Screen.CATALOG -> BackHandler { browsingCatalog = false }
                    Screen.TOPIC -> BackHandler { topicId = null }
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
                    ScreenContent(
                        shown, appState, data, repository, history, scope, export, import,
                        activity, setup, apps,
                        entry, browsingCatalog, topicId, topic, suggestions, toasts,
                        showMessage = ::message,
                    )
                }
                backup?.let { file ->
                    ImportDialog(
                        file,
                        { backup = null },
                        {
                            // The dialog is cleared before the restore starts, so it closes at
                            // once and cannot trigger a second restore while the first is running.
                            backup = null
                            scope.launch { restoreBackup(repository, file, scope, toasts) }
                        },
                    )
                }
                // The snackbar sits above the navigation bar inset plus 88dp of extra bottom
                // padding.
                SnackbarHost(
                    toasts,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(bottom = 88.dp),
                )
            }
        }
    }
}
