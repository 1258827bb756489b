/*
 * Keeps the whole app state as one JSON string under a single DataStore preferences key and
 * exposes it as a StateFlow that decodes every stored snapshot. Each mutator goes through update,
 * which launches editState on an IO scope. editState decodes the stored string, drops expired
 * topics and past release dates, applies the change and writes the JSON back, all inside one
 * DataStore edit. Missing or undecodable data falls back to preset topics read from the assets.
 * get hands out one shared instance built on the application context.
 */
package com.bralalix.latenotif.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bralalix.latenotif.catalog.CatalogEntry
import com.bralalix.latenotif.catalog.CatalogRevision
import com.bralalix.latenotif.catalog.CatalogSelection
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.MergeResult
import com.bralalix.latenotif.transfer.TopicTransfer
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Source des données. L'état est stocké dans DataStore sous une seule chaîne JSON. */
class TopicRepository private constructor(private val context: Context) {

    /**
     * SupervisorJob keeps one failed launched write from cancelling the scope and with it every
     * later update. A parallelism of one hands the writes to DataStore in the order they were made.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Unknown keys in stored JSON are skipped, so extra fields still decode instead of sending the
     * state back to presets.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Internal so TopicStateCollector reads the same key that editState writes.
     */
    internal val stateKey: Preferences.Key<String> = stringPreferencesKey("state")

    /**
     * Collection starts eagerly at construction. The value stays null until the first snapshot is
     * decoded, so readers must treat null as not loaded yet.
     */
    val state: StateFlow<AppState?> =
        TopicStateFlow(context.dataStore.data, this)
            .stateIn(scope, SharingStarted.Eagerly, null)

    // Sans valeur enregistrée, ou si elle est illisible, on part des sujets prédéfinis.
    internal fun decode(raw: String?): AppState {
        if (raw == null) return AppState(topics = loadPresets())
        // A string that fails to decode yields presets, and the next edit writes those presets
        // over it.
        return runCatching { json.decodeFromString(AppState.serializer(), raw) }
            .getOrElse { AppState(topics = loadPresets()) }
    }

    /**
     * Any failure opening or parsing the asset gives an empty list, so the app starts with no
     * topics.
     */
    private fun loadPresets(): List<Topic> = runCatching {
        val text = context.assets.open("presets.json").bufferedReader().use { it.readText() }
        json.decodeFromString<List<Topic>>(text)
    }.getOrElse { emptyList() }

    private fun update(transform: (AppState) -> AppState) {
        // Callers return before the write lands and see the result only through state. DataStore
        // runs edits one after another, so each transform sees the previous one's output.
        scope.launch { editState(transform) }
    }

    /** Lit l'état enregistré, le transforme, le réécrit, puis renvoie l'état écrit. */
    private suspend fun editState(transform: (AppState) -> AppState): AppState {
        // Captured inside the block because edit returns the preferences, not the transformed
        // state.
        var result: AppState? = null
        context.dataStore.edit { prefs ->
            val now = System.currentTimeMillis()
            val zone = ZoneId.systemDefault()
            // Cleanup uses the current clock and system zone on every write, so expiry is enforced
            // whenever anything is saved.
            val current = decode(prefs[stateKey])
            // Avant la transformation, retire les échéances expirées et les sorties passées.
            val live = TopicSchedule.expire(current.topics, now)
                .map { TopicSchedule.pruneReleaseDates(it, now, zone) }
            // The transform gets the already pruned topics, so the cleanup is saved even if the
            // transform changes nothing.
            val updated = transform(current.copy(topics = live))
            prefs[stateKey] = json.encodeToString(AppState.serializer(), updated)
            result = updated
        }
        // An exception from edit propagates, so the AppState() fallback is reached only if the
        // block never assigned result.
        return result ?: AppState()
    }

    fun setMasterEnabled(enabled: Boolean) = update { it.copy(masterEnabled = enabled) }
    fun setHistoryEnabled(enabled: Boolean) = update { it.copy(historyEnabled = enabled) }
    fun setScreenFilterEnabled(enabled: Boolean) = update { it.copy(screenFilterEnabled = enabled) }
    fun setAppFiltered(packageName: String, filtered: Boolean) =
        update { s -> s.copy(filteredApps = if (filtered) s.filteredApps + packageName else s.filteredApps - packageName) }

    fun setTopicEnabled(id: String, enabled: Boolean) = updateTopic(id) { TopicSchedule.toggle(it, enabled, System.currentTimeMillis(), ZoneId.systemDefault()) }
    fun setTemporary(id: String, choice: TemporaryChoice) = updateTopic(id) {
        it.copy(enabled = true, enabledUntil = TopicSchedule.until(choice, System.currentTimeMillis(), ZoneId.systemDefault()))
    }
    fun clearTemporary(id: String) = updateTopic(id) { it.copy(enabled = true, enabledUntil = null) }

    fun addReleaseDate(id: String, date: LocalDate) = updateTopic(id) { TopicSchedule.addReleaseDate(it, date) }
    fun removeReleaseDate(id: String, date: LocalDate) = updateTopic(id) { TopicSchedule.removeReleaseDate(it, date) }

    /** Accepter les suggestions — les mots proposés rejoignent les mots-clés. */
    fun acceptSuggestions(id: String, words: List<String>) = updateTopic(id) {
        it.copy(keywords = TopicTransfer.unionWords(it.keywords, words), catalogRevision = CatalogRevision.CURRENT)
    }

    fun dismissSuggestions(id: String) = updateTopic(id) { it.copy(catalogRevision = CatalogRevision.CURRENT) }

    /** Fusionne un fichier de sauvegarde dans l'état actuel et renvoie le bilan. */
    suspend fun importBackup(file: BackupFile): MergeResult {
        // Set inside the transform. If edit throws before that, the exception leaves the function
        // first, so the variable is never read unset.
        lateinit var result: MergeResult
        // Unlike the other mutators this suspends until the merge is written, so the returned
        // result matches the saved state.
        editState { current ->
            TopicTransfer.merge(current, file, newId = { UUID.randomUUID().toString() })
                .also { result = it }.state
        }
        return result
    }

    fun setTopicColor(id: String, color: Int) = updateTopic(id) { it.copy(color = color) }
    fun renameTopic(id: String, name: String) = updateTopic(id) { it.copy(name = name) }
    fun addKeyword(id: String, keyword: String) {
        // Surrounding spaces are stripped before storing, and blank input is ignored.
        val value = keyword.trim()
        if (value.isEmpty()) return
        // Un mot-clé déjà présent, casse mise à part, n'est pas ajouté.
        updateTopic(id) { topic ->
            if (topic.keywords.any { it.equals(value, ignoreCase = true) }) topic
            else topic.copy(keywords = topic.keywords + value)
        }
    }
    /**
     * Removal is exact and case-sensitive, unlike the duplicate check in addKeyword.
     */
    fun removeKeyword(id: String, keyword: String) =
        updateTopic(id) { it.copy(keywords = it.keywords - keyword) }

    fun addTopic(name: String): String {
        // The id is created here so it can be returned at once, before the launched write has
        // stored the topic.
        val newId = UUID.randomUUID().toString()
        update { state ->
            state.copy(topics = state.topics + Topic(newId, name, enabled = true, color = nextColor(state)))
        }
        return newId
    }

    /**
     * Enregistrer depuis le catalogue — si la fiche a déjà donné un sujet, on fusionne ses mots-clés sans en créer un autre.
     */
    fun saveFromCatalog(entry: CatalogEntry, selected: List<String>) = update { state ->
        val existing = CatalogSelection.findExisting(state.topics, entry)
        // A topic already taken from this entry keeps its id and name. Only its keywords are
        // merged and its catalogId is set to the entry's.
        if (existing != null) {
            state.copy(topics = state.topics.map {
                if (it.id == existing.id) {
                    it.copy(keywords = CatalogSelection.merge(it.keywords, entry, selected), catalogId = entry.id, catalogRevision = CatalogRevision.CURRENT)
                } else {
                    it
                }
            })
        } else {
            val topic = Topic(
                id = UUID.randomUUID().toString(),
                name = entry.name,
                enabled = true,
                keywords = CatalogSelection.merge(emptyList(), entry, selected),
                color = nextColor(state),
                catalogId = entry.id,
                catalogRevision = CatalogRevision.CURRENT,
            )
            state.copy(topics = state.topics + topic)
        }
    }

    /** Prend d'abord une couleur inutilisée ; si toutes le sont, choisit d'après le nombre de sujets. */
    private fun nextColor(state: AppState): Int {
        val used = state.topics.map { it.colorIndex }.toSet()
        // If every palette index is taken, the topic count wraps around the palette. For example,
        // with all SIZE colors used and SIZE + 2 topics, index 2 is chosen.
        return (0 until TopicPalette.SIZE).firstOrNull { it !in used } ?: state.topics.size.mod(TopicPalette.SIZE)
    }

    /**
     * An unknown id leaves the list unchanged, but the state is still rewritten with the cleanup.
     */
    fun deleteTopic(id: String) = update { it.copy(topics = it.topics.filterNot { t -> t.id == id }) }

    /**
     * A missing id changes no topic, yet the edit still runs and saves the expiry cleanup.
     */
    private fun updateTopic(id: String, transform: (Topic) -> Topic) =
        update { s -> s.copy(topics = s.topics.map { if (it.id == id) transform(it) else it }) }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized ensure only one instance is
         * built when threads race.
         */
        @Volatile private var instance: TopicRepository? = null
        fun get(context: Context): TopicRepository =
            instance ?: synchronized(this) {
                // Holding the application context keeps the singleton from referencing the
                // caller's shorter-lived context.
                instance ?: TopicRepository(context.applicationContext).also { instance = it }
            }
    }
}
