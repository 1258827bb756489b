/*
 * Renders the screen that the navigation state selects and connects each screen's callbacks back
 * to the MutableState holders that the caller owns. Data comes in as snapshots (current, data,
 * editing, catalogHit, suggestions, catalog) and goes out as repository writes, launcher
 * starts, share intents and snackbar messages launched on the given scope. This class keeps no
 * state of its own: every change in navigation is a write to one of the holders, made through
 * small setter helpers. Some flows write more than one holder in a fixed order, for example when a
 * topic is added from the catalog or keywords are saved from an entry.
 */
package com.bralalix.latenotif.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bralalix.latenotif.catalog.CatalogHit
import com.bralalix.latenotif.catalog.CatalogSearch
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryData
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.TopicTransfer

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the main AnimatedContent: one screen per branch, callbacks update the navigation state.
class MainScreenContent(
    private val current: AppState,
    private val data: HistoryData,
    private val history: HistoryRepository,
    private val repository: TopicRepository,
    private val tool: MutableState<Tool?>,
    private val scope: CoroutineScope,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val activity: MainActivity,
    private val settingUp: MutableState<Boolean>,
    private val pickingApps: MutableState<Boolean>,
    private val catalogHit: CatalogHit?,
    private val catalogEntryId: MutableState<String?>,
    private val browsingCatalog: MutableState<Boolean>,
    private val editingId: MutableState<String?>,
    private val editing: Topic?,
    private val suggestions: Map<String, List<String>>,
    private val snackbar: SnackbarHostState,
    private val pendingImport: MutableState<BackupFile?>,
    private val catalog: State<CatalogSearch?>
) {
    /**
     * Each branch remembers its callbacks, keyed on the holders or objects the lambda captures.
     * Recomposition then reuses the same lambda instance until one of those keys changes, which
     * keeps the screens from getting a new callback on every frame.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        shown: Screen
    ) {
        when (shown) {
            Screen.HOME -> {
                // Opening a topic only records its id in editingId. The Topic itself
                // reaches this class through the editing parameter.
                val onOpenTopic = remember(editingId) {
                    { editId: String -> setEditingId(editingId, editId) }
                }
                val onBrowseCatalog = remember(browsingCatalog) {
                    { setBrowsingCatalog(browsingCatalog, true) }
                }
                val onPickApps = remember(pickingApps) {
                    { setPickingApps(pickingApps, true) }
                }
                val onSetUp = remember(settingUp) {
                    { setSettingUp(settingUp, true) }
                }
                val onShowTool = remember(tool) {
                    { chosen: Tool -> setTool(tool, chosen) }
                }
                // The history figures passed here are the number of entries in data and
                // data.total.
                TopicListScreen(
                    current,
                    repository,
                    onOpenTopic,
                    onBrowseCatalog,
                    onPickApps,
                    onSetUp,
                    onShowTool,
                    suggestions,
                    data.entries.size,
                    data.total
                )
            }

            Screen.TOPIC -> {
                val topic = editing
                // When editing is null this branch draws nothing and does not fail.
                if (topic != null) {
                    val onBack = remember(editingId) {
                        { setEditingId(editingId, null) }
                    }
                    val search = catalog.value
                    // hit is null when the catalog search is not loaded yet or when findEntry
                    // finds no entry for the topic's catalogId.
                    val hit = if (search != null) search.findEntry(topic.catalogId ?: "") else null
                    // With no hit, TopicEditScreen receives null instead of a lambda, so it gets
                    // no way to open a catalog entry.
                    val onOpenCatalogEntry: (() -> Unit)? = if (hit != null) {
                        // topic is a key because the lambda captures topic.catalogId. A different
                        // topic must get a fresh lambda.
                        remember(catalogEntryId, topic) {
                            { setCatalogEntryId(catalogEntryId, topic.catalogId) }
                        }
                    } else null
                    // A topic with no record in data.counts is shown with a history count of zero.
                    val historyCount = data.counts[topic.id]?.count ?: 0
                    val topicSuggestions = suggestions[topic.id] ?: emptyList<String>()
                    // Keyed on topic so that the subject and body match the topic on screen, and
                    // on activity because it starts the chooser.
                    val onShare = remember(topic, activity) {
                        {
                            // This is a plain-text SEND intent. The subject is user-facing French
                            // text that embeds topic.name, and the body comes from
                            // TopicTransfer.shareText.
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    "Sujet LateNotif « " + topic.name + " »"
                                )
                                .putExtra(Intent.EXTRA_TEXT, TopicTransfer.shareText(topic))
                            // Wrapping the intent in a chooser shows the share target list every
                            // time instead of reusing a default app.
                            activity.startActivity(
                                Intent.createChooser(
                                    intent,
                                    "Partager « " + topic.name + " »"
                                )
                            )
                        }
                    }
                    TopicEditScreen(
                        topic,
                        repository,
                        onBack,
                        onOpenCatalogEntry,
                        historyCount,
                        topicSuggestions,
                        onShare
                    )
                }
            }

            // catalog.value is read at each composition and handed to CatalogScreen even
            // while it is still null.
            Screen.CATALOG -> {
                val onBack = remember(browsingCatalog) {
                    { setBrowsingCatalog(browsingCatalog, false) }
                }
                val onOpenEntry = remember(catalogEntryId) {
                    { entryId: String -> setCatalogEntryId(catalogEntryId, entryId) }
                }
                // repository is a key as well because the lambda calls addTopic on it.
                val onAddTopic = remember(browsingCatalog, editingId, repository) {
                    { name: String -> addCatalogTopic(repository, browsingCatalog, editingId, name) }
                }
                CatalogScreen(
                    catalog.value,
                    current.topics,
                    onBack,
                    onOpenEntry,
                    onAddTopic
                )
            }

            Screen.ENTRY -> {
                val hit = catalogHit
                // Like TOPIC, this branch draws nothing when no catalog hit is available.
                if (hit != null) {
                    val onBack = remember(catalogEntryId) {
                        { setCatalogEntryId(catalogEntryId, null) }
                    }
                    // The lambda captures the local hit, which is the same object as the
                    // catalogHit key, so a different entry gets a new callback.
                    val onAddKeywords = remember(
                        repository,
                        catalogHit,
                        scope,
                        catalogEntryId,
                        browsingCatalog
                    ) {
                        { selected: List<String> ->
                            saveCatalogSelection(
                                repository,
                                hit,
                                scope,
                                snackbar,
                                catalogEntryId,
                                browsingCatalog,
                                selected
                            )
                        }
                    }
                    CatalogEntryScreen(
                        hit,
                        current.topics,
                        onBack,
                        onAddKeywords
                    )
                }
            }

            Screen.APPS -> {
                val onBack = remember(pickingApps) {
                    { setPickingApps(pickingApps, false) }
                }
                // The picker receives the filtered app list from the current AppState, not every
                // installed app.
                AppPickerScreen(
                    current.filteredApps,
                    repository,
                    onBack
                )
            }

            Screen.SETUP -> {
                val onBack = remember(settingUp) {
                    { setSettingUp(settingUp, false) }
                }
                // SetupScreen receives only the current screen-filter flag and a way back.
                SetupScreen(
                    current.screenFilterEnabled,
                    onBack
                )
            }

            Screen.BACKUP -> {
                // Every tool screen (backup, shortcuts, history, stats) is closed the same way:
                // tool is set back to null.
                val onBack = remember(tool) {
                    { setTool(tool, null) }
                }
                val onExportToFile = remember(exportLauncher) {
                    {
                        // The suggested file name is built from today's date in ISO yyyy-MM-dd
                        // form, so exports made on different days get different default names.
                        exportLauncher.launch(TopicTransfer.backupFileName(LocalDate.now().toString()))
                    }
                }
                val onImportFromFile = remember(importLauncher) {
                    {
                        // Three MIME types are allowed so that a backup stored as JSON, plain text
                        // or generic binary can still be picked.
                        importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    }
                }
                val onImportFromClipboard = remember(activity, scope) {
                    {
                        // A missing clipboard service, no clip, a clip with zero items or an item
                        // with no text all end with raw being null. coerceToText turns non-text
                        // items into text where it can.
                        val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip
                        val raw = clip
                            ?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.coerceToText(activity)
                            ?.toString()
                        // An empty clipboard and text that TopicTransfer.decode rejects give the
                        // same French hint to copy the received message first. A decoded file is
                        // only stored in pendingImport; nothing is written to the
                        // repository here.
                        val file = if (raw != null) TopicTransfer.decode(raw) else null
                        if (file != null) setPendingImport(
                            pendingImport,
                            file
                        ) else showMessage(
                            scope,
                            snackbar,
                            "Copie d'abord le message reçu, puis appuie de nouveau ici"
                        )
                    }
                }
                // BackupScreen is given the topic count from the current state, not the topic
                // list.
                BackupScreen(
                    current.topics.size,
                    onBack,
                    onExportToFile,
                    onImportFromFile,
                    onImportFromClipboard
                )
            }

            Screen.SHORTCUTS -> {
                val onBack = remember(tool) {
                    { setTool(tool, null) }
                }
                // This lets ShortcutsScreen post any text through the shared snackbar without
                // needing the scope itself.
                val onMessage = remember(scope) {
                    { text: String -> showMessage(scope, snackbar, text) }
                }
                ShortcutsScreen(
                    onBack,
                    onMessage
                )
            }

            Screen.HISTORY -> {
                val onBack = remember(tool) {
                    { setTool(tool, null) }
                }
                // HistoryScreen gets the snapshot data, the history repository and the topic
                // repository, so it can both read and change records.
                HistoryScreen(
                    current,
                    data,
                    history,
                    repository,
                    onBack
                )
            }

            Screen.STATS -> {
                val onBack = remember(tool) {
                    { setTool(tool, null) }
                }
                // StatsScreen gets the same snapshots as HistoryScreen but no topic repository.
                StatsScreen(
                    current,
                    data,
                    history,
                    onBack
                )
            }
        }
    }

    /**
     * onBack on the entry screen writes null here, and the catalog screen writes an entry id.
     */
    private fun setCatalogEntryId(state: MutableState<String?>, value: String?) {
        state.value = value
    }

    private fun setBrowsingCatalog(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * The catalog flag is cleared first. The new topic is then created, and the id that addTopic
     * returns becomes the editing id, so the new topic opens straight away for editing.
     */
    private fun addCatalogTopic(
        repository: TopicRepository,
        browsingCatalog: MutableState<Boolean>,
        editingId: MutableState<String?>,
        name: String
    ) {
        setBrowsingCatalog(
            browsingCatalog,
            false
        )
        val id = repository.addTopic(name)
        setEditingId(editingId, id)
    }

    private fun setEditingId(state: MutableState<String?>, value: String?) {
        state.value = value
    }

    /**
     * The selected keywords are stored before any navigation changes. Afterwards both the entry id
     * and the browsing flag are cleared, which takes the user past the catalog list instead of
     * back onto it.
     */
    private fun saveCatalogSelection(
        repository: TopicRepository,
        hit: CatalogHit,
        scope: CoroutineScope,
        snackbar: SnackbarHostState,
        catalogEntryId: MutableState<String?>,
        browsingCatalog: MutableState<Boolean>,
        selected: List<String>
    ) {
        repository.saveFromCatalog(hit.entry, selected)
        val name = hit.entry.name
        val size = selected.size
        // The French label is singular unless there are two or more keywords. Three keywords give
        // "3 mots-clés", while one or zero give "1 mot-clé" or "0 mot-clé".
        val keywordLabel = if (size > 1) "$size mots-clés" else "$size mot-clé"
        // launch returns at once while showSnackbar suspends until the message is dismissed, so
        // the state writes below do not wait for the message.
        scope.launch { snackbar.showSnackbar("$name : $keywordLabel") }
        setCatalogEntryId(
            catalogEntryId,
            null
        )
        setBrowsingCatalog(
            browsingCatalog,
            false
        )
    }

    private fun setPickingApps(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun setSettingUp(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * Writing null here is how every tool screen returns.
     */
    private fun setTool(state: MutableState<Tool?>, value: Tool?) {
        state.value = value
    }

    /**
     * The decoded backup is only held here. Applying it is left to whichever code reads
     * pendingImport.
     */
    private fun setPendingImport(state: MutableState<BackupFile?>, value: BackupFile?) {
        state.value = value
    }

    /**
     * The message is fire-and-forget: the caller never waits, and the coroutine runs for as long
     * as scope stays active.
     */
    private fun showMessage(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
        scope.launch { snackbar.showSnackbar(text) }
    }
}
