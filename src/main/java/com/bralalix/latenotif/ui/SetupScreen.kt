/*
 * Shows a setup screen that walks the user through granting notification-listener access,
 * notification posting and, when requested, the accessibility service, and marks each step done
 * once its permission is detected. PermissionStatus keeps the three checks in Compose state.
 * rememberPermissionStatus re-reads them whenever the screen resumes, which is the moment the user
 * comes back from a system settings page. SetupScreen turns that state into a list of SetupStep
 * entries on every recomposition. A progress bar, the step cards and a collapsible help card are
 * all drawn from that one list.
 */
package com.bralalix.latenotif.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.bralalix.latenotif.screen.SpoilerAccessibilityService

/** Live status of the three permissions LateNotif needs. */
class PermissionStatus(context: Context) {
    /**
     * Each flag is Compose state with a private setter, so only refresh can change it, and any
     * change recomposes the screen that reads it. The initial values are computed once, when the
     * object is built.
     */
    var listener by mutableStateOf(hasListenerAccess(context))
        private set
    var post by mutableStateOf(canPostNotifications(context))
        private set
    var accessibility by mutableStateOf(hasAccessibilityAccess(context))
        private set

    /**
     * Re-runs all three checks together, so a permission revoked while the app was away shows up
     * as well as one that was newly granted.
     */
    fun refresh(context: Context) {
        listener = hasListenerAccess(context)
        post = canPostNotifications(context)
        accessibility = hasAccessibilityAccess(context)
    }

    /** Nombre d'autorisations encore manquantes (accessibilité seulement si le filtre d'écran est activé). */
    fun missing(screenFilterEnabled: Boolean): Int = listOf(
        !listener,
        !post,
        screenFilterEnabled && !accessibility,
    ).count { it }
}

/**
 * Checks only that this package is in the enabled-listener set, not which listener component
 * inside it is enabled.
 */
private fun hasListenerAccess(context: Context): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

/** POST_NOTIFICATIONS is only a runtime permission on Android 13+; below that it is always granted. */
private fun canPostNotifications(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/** Whether LateNotif's accessibility service is enabled in system settings. */
private fun hasAccessibilityAccess(context: Context): Boolean {
    // The setting is a colon-separated list of flattened component names. When it is unset the
    // lookup gives null, which counts as no access.
    val enabled = Settings.Secure.getString(
        context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
    ) ?: return false
    val expected = ComponentName(context, SpoilerAccessibilityService::class.java)
    // Comparing parsed ComponentName objects instead of raw strings lets short forms such as
    // "pkg/.Cls" match the full class name. Malformed entries parse to null and never match.
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
}

@Composable
fun rememberPermissionStatus(): PermissionStatus {
    val context = LocalContext.current
    // Built once per composition. Without the resume hook below, the flags would keep their
    // first-launch values after the user toggles a setting outside the app.
    val status = remember { PermissionStatus(context) }
    // Granting happens in system screens, so returning to the app resumes the activity, and that
    // is when the checks are re-read.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { status.refresh(context) }
    return status
}

/**
 * A snapshot of one step. The done flag is copied from PermissionStatus when the list is built, so
 * the list must be rebuilt on every recomposition to stay current.
 */
private class SetupStep(
    val title: String,
    val body: String,
    val button: String,
    val done: Boolean,
    val onClick: () -> Unit,
)

@Composable
fun SetupScreen(showAccessibilityStep: Boolean, onBack: () -> Unit) {
    val colors = LateTheme.colors
    val context = LocalContext.current
    val status = rememberPermissionStatus()

    /**
     * The result callback ignores the granted flag it receives and re-reads everything through
     * refresh, so the UI always reflects the system's actual state.
     */
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { status.refresh(context) }

    // Help card starts closed.
    var helpExpanded by rememberSaveable { mutableStateOf(false) }

    /**
     * Rebuilt on every recomposition, so changes in status or in showAccessibilityStep update the
     * steps, the count and the progress bar together.
     */
    val steps = buildList {
        add(SetupStep(
            title = "Accès aux notifications",
            body = "Pour lire et remplacer les notifications qui parlent d'un sujet activé. " +
                "Dans la liste, activer LateNotif.",
            button = "Ouvrir les réglages",
            done = status.listener,
            onClick = {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            },
        ))
        add(SetupStep(
            title = "Afficher des notifications",
            body = "Pour la notification de remplacement « contenu masqué ».",
            button = "Autoriser",
            done = status.post,
            onClick = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Below Android 13 this click does nothing. canPostNotifications already
                    // reports true there, so the step shows as done and its button is never drawn.
                    permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            },
        ))
        // The step count, and therefore the progress ratio and the "x sur y" label, is 3 with this
        // step and 2 without it.
        if (showAccessibilityStep) {
            add(SetupStep(
                title = "Filtre à l'écran",
                body = "Pour lire le texte des applications cochées et y poser un cache. " +
                    "Dans les réglages : Applications téléchargées (ou installées) " +
                    "› LateNotif — filtre à l'écran › activer.",
                button = "Ouvrir les réglages",
                done = status.accessibility,
                onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            ))
        }
    }
    /**
     * Example: with listener access granted and posting not yet allowed among three steps,
     * doneCount is 1 and progress targets 1/3. steps.size is at least 2, so the division is never
     * by zero.
     */
    val doneCount = steps.count { it.done }
    /**
     * Animates toward the new fraction when a step flips to done, for instance after the user
     * returns from settings.
     */
    val progress by animateFloatAsState(
        targetValue = doneCount.toFloat() / steps.size, label = "progress",
    )

    /**
     * The inset padding sits before verticalScroll, so scrolling stays inside the safe area. The
     * bottom padding comes after it, so it adds space at the end of the scrolled content.
     */
    Column(
        Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat())
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
    ) {
        TopBar(onBack)

        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Configuration", style = pageTitle, color = colors.ink)
            Text(
                "Android protège ces autorisations. Chaque bouton ouvre le bon réglage : " +
                    "active LateNotif, puis reviens ici.",
                fontSize = 15.sp, lineHeight = 21.sp, color = colors.muted,
            )
            Row(
                Modifier.padding(top = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The outer box is the full-width track. The inner box below fills the fraction
                // given by progress, so 0.33 draws a third of the track.
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(colors.accentContainer),
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress)
                            .clip(CircleShape)
                            .background(colors.accent),
                    )
                }
                Text(
                    "$doneCount sur ${steps.size}",
                    fontSize = 14.sp, fontWeight = FontWeight.Medium, color = colors.muted,
                )
            }
        }

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(groupGap)) {
            // Each card's shape depends on its position and the total count, so inserting or
            // removing a step changes the shape of its neighbours.
            steps.forEachIndexed { index, step ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(groupShape(index, steps.size))
                        .background(colors.surface)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(if (step.done) colors.accent else colors.tonal),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (step.done) {
                            Icon(
                                Icons.Filled.Check, contentDescription = "Fait",
                                Modifier.size(20.dp), tint = colors.onAccent,
                            )
                        } else {
                            // The number comes from the list index, so the accessibility step
                            // shows 3 when present and nothing is renumbered by hand.
                            Text(
                                "${index + 1}",
                                fontWeight = FontWeight.SemiBold, color = colors.onTonal,
                            )
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(step.title, fontSize = 17.sp, fontWeight = FontWeight.Medium, color = colors.ink)
                        Text(
                            step.body,
                            fontSize = 14.sp, lineHeight = 20.sp, color = colors.muted,
                        )
                        // Already granted: show a quiet confirmation instead of the action button.
                        if (step.done) {
                            Text(
                                "Activé", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                color = colors.accent,
                            )
                        } else {
                            // The onClick action depends on the step: two steps open system
                            // settings screens and the posting step launches the runtime
                            // permission request.
                            Button(
                                onClick = step.onClick,
                                modifier = Modifier.padding(top = 6.dp).heightIn(min = 40.dp),
                            ) { Text(step.button, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            }
        }

        // Collapsible hint about the “Restricted settings” lockout on sideloaded installs.
        val helpShape = RoundedCornerShape(24.dp)
        // The column is clipped and bordered with the same shape, so the border and the ripple of
        // the clickable header both follow the rounded corners.
        Column(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(helpShape)
                .border(1.dp, colors.divider, helpShape),
        ) {
            // The whole header row toggles the help text. Role.Button gives accessibility services
            // a button to announce.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { helpExpanded = !helpExpanded }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The icon has no content description because the text beside it already says what
                // the row is.
                Icon(LateIcons.alert, contentDescription = null, tint = colors.accent)
                Text(
                    "Le réglage est grisé ?",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Medium, fontSize = 15.sp, color = colors.ink,
                )
                Icon(
                    if (helpExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null, tint = colors.muted,
                )
            }
            // helpExpanded is saved with rememberSaveable, so the text stays open or closed across
            // configuration changes such as rotation.
            AnimatedVisibility(helpExpanded) {
                Text(
                    "C'est une protection d'Android pour les applications installées hors " +
                        "Play Store. Essaie d'abord d'activer le réglage et ferme le message « " +
                        "L'accès a été refusé ». Puis Paramètres › Applications › LateNotif " +
                        "› menu ⋮ en haut à droite › « Autoriser les paramètres restreints ». " +
                        "Reviens ensuite ici.",
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    fontSize = 14.sp, lineHeight = 21.sp, color = colors.muted,
                )
            }
        }
    }
}
