/*
 * Drives the main activity through AppDriver under Robolectric: the preset topics on home, topic
 * and master switches, the history screen, backup export and import through document pickers, a
 * shared topic arriving by ACTION_SEND or the clipboard, and back navigation. Most tests check the
 * saved state through topics() or the repositories alongside the screen texts.
 */
package com.bralalix.latenotif.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.bralalix.latenotif.AppDriver
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.transfer.TopicTransfer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Presses the node whose text is exactly [text], top layer first (the driver matches parts of texts). */
    private fun AppDriver.clickExactly(text: String) {
        // Semantics owners are walked in reverse, so the top layer is searched first;
        // firstNotNullOf fails the test if no node shows exactly that text.
        val node = activity.composeHost!!.scene.semanticsOwners.reversed().firstNotNullOf { owner ->
            owner.getAllSemanticsNodes(mergingEnabled = true)
                .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        }
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Lets the shown snackbar time out (4 s of looper time), so the next message can show. */
    private fun AppDriver.waitOutMessage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        settle()
    }

    @Test
    fun homeListsThePresetTopicsOpensOneWithNewWordsAndASwitchTurnsATopicOn() = AppDriver.launch().use { d ->
        d.waitFor { d.has("MotoGP") && d.has("Formule 1") && d.has("Nouveaux mots") }
        // Both presets have new catalog words: the first "Formule 1" is its row there, which opens the topic.
        d.click("Formule 1")
        // The topic screen lists its unseen catalog words; "Ignorer" dismisses them, so back on
        // home only one "Formule 1" remains.
        d.waitFor { d.has("Antonelli, Bortoleto") }
        d.click("Ignorer")
        d.back()
        d.waitFor { d.has("Mes sujets") && d.texts().count { it == "Formule 1" } == 1 }
        // Formule 1 starts off, and its switch writes enabled to the "f1" topic.
        assertFalse(d.isOn("Formule 1"))
        d.toggle("Formule 1")
        d.waitFor { topics().single { it.id == "f1" }.enabled && d.isOn("Formule 1") }
    }

    @Test
    fun protectionSwitchPausesMasking() = AppDriver.launch().use { d ->
        d.waitFor { d.has("Protection activée") }
        assertTrue(d.isOn("Protection activée"))
        d.toggle("Protection activée")
        // Turning it off renames the switch "Protection en pause" and saves masterEnabled false;
        // turning it back restores both.
        d.waitFor { repository().state.value?.masterEnabled == false && d.has("Masquage en pause") }
        assertFalse(d.isOn("Protection en pause"))
        d.toggle("Protection en pause")
        d.waitFor { repository().state.value?.masterEnabled == true && d.has("Protection activée") }
    }

    @Test
    fun historyListsEntriesByDayExpandsOneRemovesOneAndClearsAfterConfirming() = AppDriver.launch().use { d ->
        val history = HistoryRepository.get(app)
        // One entry is stamped now and one a day earlier, so they land under "Aujourd'hui" and
        // "Hier".
        val now = System.currentTimeMillis()
        history.record(HistoryEntry("a", now, "s", "Série X", 2, "com.series", "Séries Plus", listOf("Le dragon meurt"), "dragon"), true)
        history.record(HistoryEntry("b", now - 86_400_000, "f", "Film Y", 3, "com.cine", "Ciné Info", listOf("Fin révélée")), true)
        d.waitFor { history.data.value?.entries?.size == 2 }
        d.click("Historique")
        d.waitFor { d.has("Aujourd'hui") && d.has("Hier") && d.has("Séries Plus") && d.has("Ciné Info") }
        // Rows start collapsed, so their texts are hidden.
        assertFalse(d.has("Le dragon meurt"))
        // The chip filters to one topic; once its last entry is gone the chips stay to reset it.
        d.click("Série X")
        d.waitFor { !d.has("Ciné Info") }
        // Opening the row shows its texts and the keyword that caused the masking.
        d.click("Séries Plus")
        assertTrue(d.has("Le dragon meurt") && d.has("Masqué à cause de « dragon »"))
        d.click("Retirer")
        d.waitFor { history.data.value?.entries?.map { it.key } == listOf("b") && !d.has("Séries Plus") }
        d.click("Tous")
        d.waitFor { d.has("Ciné Info") }
        // Cancelling keeps the entries; only the confirm button clears them.
        d.clickDescription("Effacer l'historique")
        d.click("Annuler")
        assertTrue(d.has("Ciné Info"))
        d.clickDescription("Effacer l'historique")
        // Matched exactly, as the driver's partial match could hit another text that contains
        // "Effacer".
        d.clickExactly("Effacer")
        d.waitFor { history.data.value?.entries?.isEmpty() == true && d.has("Rien à relire") }
    }

    @Test
    fun backupExportsToThePickedDocumentAndImportsItBackAfterConfirming() = AppDriver.launch().use { d ->
        val activity = d.activity
        val uri = Uri.parse("content://documents/sauvegarde.json")
        val written = ByteArrayOutputStream()
        // Anything written to this URI lands in a byte buffer the test reads back.
        shadowOf(activity.contentResolver).registerOutputStream(uri, written)
        d.click("Sauvegarde et partage")
        d.click("Exporter mes sujets")
        // Export asks for a document to create, and the test answers the picker with the
        // registered URI.
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(uri))
        d.waitFor { d.has("Sauvegarde enregistrée") }
        // The saved message must time out so the import's message can show later.
        d.waitOutMessage()
        // The file keeps the topics in their home order.
        assertEquals(listOf("MotoGP", "Formule 1"), TopicTransfer.decode(written.toString())!!.topics.map { it.name })

        // Deleting Formule 1 leaves the import one topic to restore.
        repository().deleteTopic("f1")
        d.waitFor { topics().none { it.name == "Formule 1" } }
        // The same bytes are served back from the URI for the import.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(written.toByteArray()))
        d.click("Importer un fichier")
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(uri))
        // The dialog counts both topics of the file, though only one is missing.
        d.waitFor { d.has("Ajouter 2 sujets ?") }
        d.click("Importer")
        // Only Formule 1 is new, and it comes back after MotoGP.
        d.waitFor { d.has("1 sujet ajouté") && topics().map { it.name } == listOf("MotoGP", "Formule 1") }
    }

    @Test
    fun aSharedTopicPastedOrSentByActionSendEndsInTheImportDialog() {
        val shared = TopicTransfer.shareText(Topic(id = "x", name = "Série X", keywords = listOf("dragon")))
        // A launch by ACTION_SEND with the shared text opens the import dialog at once.
        AppDriver.launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)).use { d ->
            d.waitFor { d.has("Ajouter « Série X » ?") && d.has("1 mot-clé") }
        }
        AppDriver.launch().use { d ->
            d.click("Sauvegarde et partage")
            // An empty clipboard only asks to copy the message first.
            d.click("Coller un sujet partagé")
            d.waitFor { d.has("Copie d'abord le message reçu") }
            d.waitOutMessage()
            // With the message in the clipboard, the same button now opens the dialog.
            d.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("LateNotif", shared))
            d.click("Coller un sujet partagé")
            d.waitFor { d.has("Ajouter « Série X » ?") }
            d.click("Importer")
            d.waitFor { d.has("1 sujet ajouté") && topics().any { it.name == "Série X" && it.keywords == listOf("dragon") } }
        }
    }

    @Test
    fun backWalksBackToHomeThenLeaves() = AppDriver.launch().use { d ->
        d.click("Ajouter un sujet")
        d.type("Stranger Thing", into = "Rechercher dans le catalogue")
        d.click("Stranger Things")
        d.waitFor { d.has("Mots à masquer") }
        d.back()
        // The first back leaves the entry for the catalog screen, which is neither the entry nor
        // home.
        d.waitFor { !d.has("Mots à masquer") && !d.has("Mes sujets") }
        d.back()
        d.waitFor { d.has("Mes sujets") }
        assertFalse(d.activity.isFinishing)
        d.back()
        // Back from home finishes the activity.
        assertTrue(d.activity.isFinishing)
    }
}
