/*
 * Drives the topic editing screen under Robolectric on a tall display and checks that each edit
 * reaches the repository. Each test imports a one-topic backup, waits for that topic on home,
 * opens it, then acts through visible labels or content descriptions. Repository writes land on
 * another thread, so every check polls with waitFor, which settles the screen between tries. The
 * topic's id is found by name after the import, so each test uses a name of its own. The internal
 * file-level helpers also serve other tests in this package, such as the shortcuts screen test.
 */
package com.bralalix.latenotif.ui

import android.content.Intent
import com.bralalix.latenotif.AppDriver
import com.bralalix.latenotif.catalog.CatalogStore
import com.bralalix.latenotif.catalog.CatalogSuggestions
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.data.TopicPalette
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.TopicSchedule
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.SharedTopic
import com.bralalix.latenotif.transfer.TopicTransfer
import java.time.LocalDate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Repository writes land on another thread: settles the screen until [check] holds. */
internal fun AppDriver.waitFor(check: () -> Boolean) {
    // Up to 300 tries with 20 ms sleeps, about 6 s plus settling time; the check runs before the
    // first sleep, so a condition that already holds returns at once.
    repeat(300) {
        if (check()) return
        Thread.sleep(20)
        settle()
    }
    // The message lists texts() so a failure shows what was on screen.
    throw AssertionError("condition not met; on screen: ${texts()}")
}

/** Home's tools list is gone: the screen opened from home has replaced it (no more transition). */
internal fun AppDriver.awayFromHome() = waitFor { !has("Historique") }

/**
 * The same repository the app uses, reached through the Robolectric application.
 */
internal fun repository(): TopicRepository = TopicRepository.get(RuntimeEnvironment.getApplication())

/**
 * Suspends until the state's first non-null value, so it waits for the repository to load; topic()
 * below does not wait.
 */
internal fun topics(): List<Topic> = runBlocking { repository().state.filterNotNull().first() }.topics

// A tall screen, so every row of the topic screen is laid out and can be pressed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class TopicEditScreenTest {

    /**
     * Reads state.value without waiting, so it gives null both before loading and once the id is
     * gone; waitFor keeps retrying until the value is as expected.
     */
    private fun topic(id: String): Topic? = repository().state.value?.topics?.firstOrNull { it.id == id }

    /** Launches the app, imports [shared] through the repository and opens that topic from home. */
    private fun open(shared: SharedTopic, test: (AppDriver, String) -> Unit) = AppDriver.launch().use { d -> openIn(d, shared, test) }

    /**
     * Kept apart from open so a test that launched the app itself can pick its data before
     * importing.
     */
    private fun openIn(d: AppDriver, shared: SharedTopic, test: (AppDriver, String) -> Unit) {
        runBlocking { repository().importBackup(BackupFile(topics = listOf(shared))) }
        d.waitFor { d.has(shared.name) }
        d.click(shared.name)
        d.awayFromHome()
        // first throws if no topic carries the imported name.
        test(d, topics().first { it.name == shared.name }.id)
    }

    @Test
    fun renameWritesTheNewName() = open(SharedTopic("Sujet à renommer", listOf("mot"))) { d, id ->
        d.type("Sujet renommé", into = "Nom du sujet")
        // No save button is pressed: typing alone must reach the stored name.
        d.waitFor { topic(id)?.name == "Sujet renommé" }
    }

    @Test
    fun keywordIsAddedThenRemoved() = open(SharedTopic("Sujet mots", listOf("mot"))) { d, id ->
        d.type("cliffhanger", into = "Nouveau mot-clé")
        d.clickDescription("Ajouter le mot-clé")
        // The new word goes after the existing "mot", and the order is checked.
        d.waitFor { topic(id)?.keywords == listOf("mot", "cliffhanger") && d.has("cliffhanger") }
        d.clickDescription("Retirer « cliffhanger »")
        d.waitFor { topic(id)?.keywords == listOf("mot") }
    }

    @Test
    fun choosingAColourStoresItsIndex() = open(SharedTopic("Sujet couleur", listOf("mot"), color = 0)) { d, id ->
        d.click(TopicPalette.NAMES[3])
        // The colour is clicked by its name at index 3 of TopicPalette.NAMES, and the stored
        // colorIndex must be that same 3.
        d.waitFor { topic(id)?.colorIndex == 3 }
    }

    @Test
    fun temporaryMaskingRunsThenEnds() = open(SharedTopic("Sujet temporaire", listOf("mot"))) { d, id ->
        val before = System.currentTimeMillis()
        d.click("24 h")
        d.waitFor { topic(id)?.enabledUntil != null && d.has("Arrêter le masquage temporaire") }
        // The lower bound is 23 × 3,600,000 = 82,800,000 ms after the start time, one hour below
        // the clicked "24 h".
        assertTrue(topic(id)!!.enabledUntil!! > before + 23 * 3_600_000L)
        d.click("Arrêter le masquage temporaire")
        d.waitFor { topic(id)?.enabledUntil == null }
    }

    @Test
    fun releaseDateIsAddedThenRemoved() = open(SharedTopic("Sujet sorties", listOf("mot"))) { d, id ->
        val today = LocalDate.now()
        d.click("Ajouter une date")
        d.click("Valider")
        // Accepting the picker unchanged must store exactly today's date, shown as "aujourd'hui".
        d.waitFor { topic(id)?.let(TopicSchedule::releaseDates) == listOf(today) && d.has("aujourd'hui") }
        d.clickDescription("Retirer la date $today")
        d.waitFor { topic(id)?.let(TopicSchedule::releaseDates) == emptyList<LocalDate>() }
    }

    @Test
    fun offeredCatalogWordsAreAccepted() = AppDriver.launch().use { d ->
        // An entry no preset is linked to, with words added after the baseline revision: a topic
        // linked to it is offered them.
        val linked = topics().mapNotNull { it.catalogId }.toSet()
        // Picks the first catalog entry that no existing topic links to and that offers new words
        // to a fresh topic linked to it; first throws if there is none.
        val entry = CatalogStore.load(RuntimeEnvironment.getApplication()).search("").map { it.entry }
            .first { it.id !in linked && CatalogSuggestions.newWords(Topic("t", "t", catalogId = it.id), it).isNotEmpty() }
        // Words offered to a bare topic with this catalogId; the test expects them to be appended
        // after "mot".
        val offered = CatalogSuggestions.newWords(Topic("t", "t", catalogId = entry.id), entry)
        openIn(d, SharedTopic("Sujet suggestions", listOf("mot"), catalogId = entry.id)) { _, id ->
            d.waitFor { d.has("Ajouter ces mots") }
            d.click("Ajouter ces mots")
            // The offer must also disappear once accepted.
            d.waitFor { topic(id)?.keywords == listOf("mot") + offered && !d.has("Ajouter ces mots") }
        }
    }

    @Test
    fun deletingRemovesTheTopicAndGoesBack() = open(SharedTopic("Sujet à supprimer", listOf("mot"))) { d, id ->
        d.click("Supprimer ce sujet")
        d.click("Supprimer définitivement")
        // Both the topic being gone and the name field leaving the screen are required, so the
        // test also checks the screen goes back.
        d.waitFor { topic(id) == null && !d.has("Nom du sujet") }
    }

    @Test
    fun shareStartsAChooserWithTheShareText() = open(SharedTopic("Sujet partagé", listOf("mot", "autre"))) { d, id ->
        d.clickDescription("Partager le sujet")
        // Sharing starts a chooser; nextStartedActivity returns the intent the activity last
        // started.
        val chooser = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The wrapped send intent must carry TopicTransfer.shareText of the stored topic.
        assertEquals(TopicTransfer.shareText(topic(id)!!), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
