/*
 * Drives secondary screens through AppDriver: the screen filter and its app picker fed by a fake
 * launcher entry, and the setup steps read from granted permissions and the enabled-listeners
 * setting. It also covers the statistics screen with its reset, and the catalog search by alias
 * with creation of an empty topic. Data go in through the repositories or system settings, and the
 * checks read both screen texts and saved state.
 */
package com.bralalix.latenotif.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.bralalix.latenotif.AppDriver
import com.bralalix.latenotif.catalog.CatalogStore
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.match.TextNormalizer
import com.bralalix.latenotif.notif.MaskingListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun filterSwitchThenAppPickerMarksAnAppAsFiltered() {
        // A fake launcher activity gives the app picker one app, labelled "Séries Plus".
        val launcher = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.exemple.series"
                name = "com.exemple.series.Accueil"
                applicationInfo = ApplicationInfo().apply { packageName = "com.exemple.series"; nonLocalizedLabel = "Séries Plus" }
            }
        }
        // Registered for the MAIN/LAUNCHER query, so it appears among the apps to pick.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher)
        AppDriver.launch().use { d ->
            d.toggle("Filtre dans les applications")
            // With the switch on and no app picked yet, that summary row opens the picker.
            d.waitFor { repository().state.value?.screenFilterEnabled == true && d.has("Aucune application cochée") }
            d.click("Aucune application cochée")
            d.waitFor { d.has("Séries Plus") }
            assertFalse(d.isOn("Séries Plus"))
            d.click("Séries Plus")
            // Ticking the app saves its package in filteredApps and checks its row.
            d.waitFor { repository().state.value?.filteredApps == setOf("com.exemple.series") && d.isOn("Séries Plus") }
            assertTrue(d.has("1 application cochée."))
        }
    }

    @Test
    fun setupMarksGrantedStepsAndRereadsOnReturn() {
        // Granting the posting permission makes that step done from the start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Empty rather than unset: NotificationManagerCompat keeps the last list it parsed.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        AppDriver.launch().use { d ->
            d.click("Terminer la configuration")
            d.waitFor { d.has("1 sur 2") }
            // Posting is granted: marked done; listener access is not: its button opens the settings.
            assertTrue(d.has("Activé"))
            d.click("Ouvrir les réglages")
            // The button's intent targets the system notification listener settings.
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(d.activity).nextStartedActivity.action)
            val listener = ComponentName(app, MaskingListenerService::class.java).flattenToString()
            // Writing this app's flattened component name into the secure setting enables the
            // listener.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
            // Back from the system settings: the activity resumes and the steps are read again.
            val instrumentation = ShadowInstrumentation.getInstrumentation()
            instrumentation.callActivityOnPause(d.activity)
            instrumentation.callActivityOnResume(d.activity)
            d.waitFor { d.has("2 sur 2") && !d.has("Ouvrir les réglages") }
        }
    }

    @Test
    fun statsShowTheCountsAndResetAfterConfirming() = AppDriver.launch().use { d ->
        val history = HistoryRepository.get(app)
        val now = System.currentTimeMillis()
        // All three entries share one time, so each counts for today and for the last seven days.
        fun entry(key: String, topic: String) = HistoryEntry(key, now, topic, "Sujet $topic", 1, "pkg", "App", listOf(key))
        // Two entries for alpha and one for beta give the per-topic counts checked below.
        listOf(entry("a", "alpha"), entry("b", "alpha"), entry("c", "beta")).forEach { history.record(it, keep = true) }
        d.waitFor { history.data.value?.total == 3 }
        d.click("Statistiques")
        d.waitFor { d.has("notifications masquées") }
        // Total, today and the last seven days, then each topic with its count.
        val shown = d.texts().joinToString("|")
        listOf("3|notifications masquées|3|Aujourd'hui|3|7 derniers jours", "Sujet alpha|2", "Sujet beta|1")
            .forEach { assertTrue(shown, it in shown) }
        d.click("Réinitialiser")
        d.click("Effacer")
        // Reset zeroes the total, shows the empty-count text and hides the reset button.
        d.waitFor { history.data.value?.total == 0 && d.has("Le comptage commence") && !d.has("Réinitialiser") }
    }

    @Test
    fun catalogFindsAnEntryByAliasAndCreatingAnEmptyTopicOpensIt() = AppDriver.launch().use { d ->
        val hits = CatalogStore.load(app).search("")
        val norm = TextNormalizer::normalize
        // An alias that no entry name nor other alias of its entry contains: the search reaches
        // its entry through that alias alone.
        val (entry, alias) = hits.asSequence().flatMap { h -> h.entry.aliases.map { h.entry to it } }
            .first { (e, a) ->
                norm(a).length >= 3 && hits.none { norm(it.entry.name).contains(norm(a)) } &&
                    e.aliases.count { norm(it).contains(norm(a)) } == 1
            }
        d.click("Ajouter un sujet")
        d.type(alias, into = "Rechercher dans le catalogue")
        // The hit shows the entry's name and the alias that led to it.
        d.waitFor { d.has(entry.name) && d.has("via « $alias »") }
        d.type("Mon sujet à moi")
        // The create button offers the typed text as a new topic's name.
        d.click("Créer « Mon sujet à moi »")
        // The new topic is saved and its editor opens on the name field.
        d.waitFor { topics().any { it.name == "Mon sujet à moi" } && d.has("Nom du sujet") }
    }
}
