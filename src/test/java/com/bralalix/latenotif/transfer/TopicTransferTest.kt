/*
 * Checks the text formats for sharing one topic and for backing up the state, then the merge of a
 * decoded file into current topics.
 */
package com.bralalix.latenotif.transfer

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.Topic
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicTransferTest {

    @Test
    fun shareCodeAndBackupRoundTripAndOtherInputIsRejected() {
        val topic = Topic("id", "Série X", enabled = false, keywords = listOf("dragon", "Daenerys"), color = 3,
            catalogId = "got", releaseDates = listOf("2025-03-05"))
        val text = TopicTransfer.shareText(topic)
        // The recipient gets the topic switched on, from a message wrapped in other text.
        assertEquals(listOf(SharedTopic("Série X", listOf("dragon", "Daenerys"), true, 3, "got", listOf("2025-03-05"))),
            TopicTransfer.decode("Regarde : $text\nà+")!!.topics)

        // A backup keeps the given export time and each topic's enabled flag, and lists the
        // filtered apps sorted.
        val backup = TopicTransfer.decode(TopicTransfer.exportBackup(AppState(topics = listOf(topic), filteredApps = setOf("b", "a")), 42))!!
        assertEquals(listOf(42L, false, listOf("a", "b")), listOf(backup.exportedAt, backup.topics.single().enabled, backup.filteredApps))

        val code = text.substringAfter(TopicTransfer.SHARE_PREFIX)
        // Empty text, text with no code, a code cut short by two characters, JSON of another
        // format and a blank topic name all decode to null.
        assertEquals(listOf(null, null, null, null, null), listOf("", "bonjour", TopicTransfer.SHARE_PREFIX + code.dropLast(2),
            """{"format":"autre","topics":[{"name":"x"}]}""", """{"topics":[{"name":" "}]}""").map(TopicTransfer::decode))
    }

    @Test
    fun mergeAddsNewTopicsCompletesKnownOnesAndTurnsTheFilterOnOnlyWithApps() {
        val state = AppState(topics = listOf(Topic("m", "MotoGP", keywords = listOf("Bagnaia"), color = 0)), filteredApps = setOf("a"))
        val file = BackupFile(topics = listOf(SharedTopic("motogp", listOf("bagnaia", " Márquez ")),
            SharedTopic("Série X", listOf("dragon"), color = 9), SharedTopic("MotoGP")), screenFilterEnabled = true, filteredApps = emptyList())
        // Names match whatever the case: "motogp" completes MotoGP with the trimmed "Márquez", as
        // "bagnaia" is already there, while the bare "MotoGP" leaves it unchanged and "Série X" is
        // added under the lambda's id.
        val result = TopicTransfer.merge(state, file) { "new" }
        assertEquals(listOf(listOf("Série X"), listOf("MotoGP"), listOf("MotoGP")), listOf(result.added, result.completed, result.unchanged))
        assertEquals(listOf("Bagnaia", "Márquez"), result.state.topics[0].keywords)
        // The file's colour is out of the palette, so the first free one is taken.
        assertEquals(listOf("new", "1"), result.state.topics[1].let { listOf(it.id, it.color.toString()) })
        // The file asks for the filter but lists no apps, so it stays off even though the state
        // already has one.
        assertEquals(false, result.state.screenFilterEnabled)

        // A second merge finds every topic and word already present; its one app turns the filter
        // on and joins the existing set.
        val again = TopicTransfer.merge(result.state, file.copy(filteredApps = listOf("b"))) { "other" }
        assertEquals(listOf(emptyList<String>(), emptyList()), listOf(again.added, again.completed))
        assertEquals(listOf(true, setOf("a", "b")), listOf(again.state.screenFilterEnabled, again.state.filteredApps))
    }
}
