package com.bralalix.latenotif.data

import com.bralalix.latenotif.AppDriver.Companion.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicRepositoryTest {

    @Test
    fun startsFromPresetsAndKeepsEditsAcrossANewRepository() {
        resetSingletons()
        val repo = TopicRepository.get(app)
        assertEquals(listOf("motogp" to true, "f1" to false), repo.awaitState().topics.map { it.id to it.enabled })

        repo.renameTopic("motogp", "Moto GP")
        repo.setTemporary("f1", TemporaryChoice.HOURS_24)
        repo.setMasterEnabled(false)
        repo.awaitState { !it.masterEnabled && it.topics[0].name == "Moto GP" && it.topics[1].enabledUntil != null }

        resetSingletons()
        val again = TopicRepository.get(app).awaitState()
        val f1 = again.topics[1]
        assertEquals(listOf("Moto GP", true, false), listOf(again.topics[0].name, f1.enabled, again.masterEnabled))
        assertEquals(24 * 3_600_000.0, (f1.enabledUntil!! - System.currentTimeMillis()).toDouble(), 60_000.0)
    }
}
