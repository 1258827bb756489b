/*
 * Builds the main topic screen as a lazy list with a floating "add" button layered over its
 * bottom-right corner. TopicListScreen reads the current time, the system zone and the permission
 * state once per composition, then derives the active-topic count and a dimming alpha from
 * AppState. It hands all of these to topicListContent, which emits the list rows in a fixed order.
 * Topic rows write back through TopicRepository.setTopicEnabled, and the screen shows the new state
 * when AppState changes. ProtectionCard and statusLine are helpers that render the protection card
 * and the status text from the same state.
 */
package com.bralalix.latenotif.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.TopicSchedule

import java.time.ZoneId

/**
 * Holds no state of its own: everything shown comes from AppState and the callbacks, so navigation
 * and edits happen in the caller.
 */
@Composable
fun TopicListScreen(
  state: AppState,
  repository: TopicRepository,
  onEdit: (String) -> Unit,
  onAdd: () -> Unit,
  onPickApps: () -> Unit,
  onSetup: () -> Unit,
  onTool: (Tool) -> Unit = {},
  suggestions: Map<String, List<String>> = emptyMap(),
  historyCount: Int = 0,
  maskedTotal: Int = 0,
) {
  val colors = LateTheme.colors
  val permissions = rememberPermissionStatus()
  // The missing count depends on screenFilterEnabled, so turning screen filtering on or off can
  // change what HeroBand reports without any permission changing.
  val missing = permissions.missing(state.screenFilterEnabled)
  // now and zone are computed once here and passed down, so the title's count and each card's
  // active flag are judged against the same instant.
  val now = rememberNow()
  val zone = ZoneId.systemDefault()
  // For example, with three topics of which two are inside their schedule at now, activeCount is
  // 2, and TitleRow and HeroBand both receive that 2.
  val activeCount = state.topics.count { TopicSchedule.isActive(it, now, zone) }
  // When masterEnabled is false, only the rule cards and the protection section are dimmed to
  // 0.45; the title, hero band and suggestions keep full opacity.
  val listAlpha = if (state.masterEnabled) 1f else 0.45f

  Box(
    Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart,
  ) {
    // The 112dp bottom padding clears the floating button, whose minimum height of 64dp plus its
    // 20dp bottom margin is 84dp, so the last row can scroll above it.
    LazyColumn(
      Modifier.fillMaxSize().padding(WindowInsets.safeDrawingCompat()),
      contentPadding = PaddingValues(start = 16.dp, top = 40.dp, end = 16.dp, bottom = 112.dp),
    ) {
      topicListContent(
        suggestions = suggestions,
        state = state,
        colors = colors,
        activeCount = activeCount,
        missing = missing,
        repository = repository,
        onSetup = onSetup,
        onEdit = onEdit,
        now = now,
        zone = zone,
        listAlpha = listAlpha,
        onPickApps = onPickApps,
        onTool = onTool,
        historyCount = historyCount,
        maskedTotal = maskedTotal,
      )
    }

    // FAB ancré bas à droite, rayon 20dp.
    ExtendedFloatingActionButton(
      text = {
        Text(
          "Ajouter un sujet",
          fontSize = 16.sp,
          fontWeight = FontWeight.Medium,
        )
      },
      icon = { Icon(Icons.Filled.Add, contentDescription = null, Modifier.size(24.dp)) },
      onClick = onAdd,
      modifier = Modifier
        .align(Alignment.BottomEnd)
        // Laisse la place à la barre de navigation.
        .windowInsetsPadding(WindowInsets.navigationBars)
        .padding(end = 16.dp, bottom = 20.dp)
        .heightIn(min = 64.dp),
      shape = RoundedCornerShape(20.dp),
      containerColor = colors.accentContainer,
      contentColor = colors.onAccentContainer,
    )
  }

}

/**
 * Row order is fixed: title, hero band, suggestions, status, then the empty placeholder or the rule
 * cards, then a divider, protection, a 20dp gap, configuration and the footer.
 */
private fun LazyListScope.topicListContent(suggestions: Map<String, List<String>>, state: AppState, colors: LateColors, activeCount: Int, missing: Int, repository: TopicRepository, onSetup: () -> Unit, onEdit: (String) -> Unit, now: Long, zone: ZoneId, listAlpha: Float, onPickApps: () -> Unit, onTool: (Tool) -> Unit, historyCount: Int, maskedTotal: Int) {
  item {
    TitleRow(state = state, activeCount = activeCount, colors = colors)
  }

  item { HeroBand(state = state, missing = missing, activeCount = activeCount, repository = repository, onSetup = onSetup) }

  // Nouveaux mots — en haut, avant les règles.
  if (suggestions.isNotEmpty()) {
    // The suggestions row appears only when at least one topic has new words; with an empty map
    // the list starts directly with the status row.
    item { SuggestionsSection(suggestions, state.topics, colors, onEdit) }
  }

  // Statut — ligne sous le header.
  item { StatusRow(state) }

  // With no topics, the placeholder is the only thing between the status row and the divider,
  // because itemsIndexed below emits nothing.
  if (state.topics.isEmpty()) item { EmptyTopics(colors) }

  // Topic ids serve as list keys and must be unique, since LazyColumn rejects duplicate keys.
  // Toggling a row goes through setTopicEnabled and does not change the list until AppState
  // comes back updated.
  itemsIndexed(
    state.topics, key = { _, t -> t.id },
  ) { index, topic ->
    TopicItemContent(topic, index, now, zone, suggestions, listAlpha, state, colors, { onEdit(it.id) }, repository)
  }

  // Séparation entre les règles et la protection complémentaire.
  item {
    // A one-pixel-high divider drawn as a background on a full-width spacer, with 16dp above and
    // 12dp below.
    Spacer(
      Modifier
        .padding(top = 16.dp, bottom = 12.dp)
        .fillMaxWidth()
        .height(1.dp)
        .background(LateTheme.colors.divider),
    )
  }

  // The protection section gets the same listAlpha as the rule cards, so pausing dims both blocks
  // together.
  item { with(FilterItemContent(listAlpha, state, onPickApps, repository, colors)) { invoke() } }
  item { Spacer(Modifier.height(20.dp)) }
  item { ToolsItem(onTool, historyCount, maskedTotal, colors) }
  item { Footer(colors) }
}

/**
 * Carte Protection : un switch, un titre, une ligne d'état et, si demandé,
 * un raccourci vers la fin de la configuration.
 */
@Composable
private fun ProtectionCard(
  title: String,
  subtitle: String,
  highlighted: Boolean,
  shielded: Boolean,
  onToggle: (Boolean) -> Unit,
  showSetup: Boolean,
  onSetup: () -> Unit,
) {
  // When highlighted changes, the background animates from chip to accentContainer or back, while
  // the text colour fg switches at once.
  val c = LateTheme.colors
  // Fond accentContainer quand la carte est mise en avant, chip sinon.
  val bg by animateColorAsState(
    if (highlighted) c.accentContainer else c.chip,
    label = "hero",
  )
  // The subtitle below uses this colour at 80% alpha, so it stays readable on either background.
  val fg = if (highlighted) c.onAccentContainer else c.ink
  Column(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(28.dp))
      .background(bg)
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
      Box(
        Modifier
          .size(52.dp)
          .clip(RoundedCornerShape(18.dp))
          .background(c.accent),
        contentAlignment = Alignment.Center,
      ) {
        // The icon and the switch both follow shielded, so the tile and the toggle always agree.
        Icon(
          if (shielded) LateIcons.shield else LateIcons.shieldOff,
          contentDescription = null,
          Modifier.size(28.dp),
          tint = c.onAccent,
        )
      }
      Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        Text(
          title,
          color = fg,
          fontSize = 21.sp,
          fontWeight = FontWeight.Medium,
          lineHeight = 26.sp,
        )
        Text(
          subtitle,
          color = fg.copy(alpha = 0.8f),
          fontSize = 14.sp,
        )
      }
      // The switch only reports the new value through onToggle; the caller must pass an updated
      // shielded for it to move.
      LateSwitch(shielded, onToggle)
    }
    // « Terminer la configuration » : ligne cliquable (pastille d'alerte,
    // libellé, chevron).
    if (showSetup) {
      // Clipping comes before clickable, so the ripple stays inside the 20dp rounded shape, and
      // the 56dp minimum height keeps the row easy to tap.
      Row(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(20.dp))
          .background(c.surface)
          .clickable(role = Role.Button, onClick = onSetup)
          .heightIn(min = 56.dp)
          .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Box(
          Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(c.warnContainer),
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            LateIcons.alert,
            contentDescription = null,
            Modifier.size(18.dp),
            tint = c.warnInk,
          )
        }
        // The weight pushes the chevron to the far end of the row, whatever the label's length.
        Text(
          "Terminer la configuration",
          Modifier.weight(1f),
          color = c.ink,
          fontSize = 15.sp,
          fontWeight = FontWeight.Medium,
        )
        Icon(
          Icons.AutoMirrored.Filled.KeyboardArrowRight,
          contentDescription = null,
          tint = c.muted,
        )
      }
    }
  }
}

/**
 * The paused state is checked first and overrides any count: active 3 with masterEnabled false
 * gives "Masquage en pause", active 1 gives the singular form, and active 4 gives "4 sujets
 * masqués en ce moment".
 */
private fun statusLine(state: AppState, active: Int): String = when {
  !state.masterEnabled -> "Masquage en pause"
  active == 0 -> "Aucun sujet masqué"
  active == 1 -> "1 sujet masqué en ce moment"
  else -> "$active sujets masqués en ce moment"
}

/** Titre de l'écran d'accueil, avec le nombre de sujets actifs. */
@Composable
private fun TitleRow(state: AppState, activeCount: Int, colors: LateColors) {
  Row(
    Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 20.dp),
    verticalAlignment = Alignment.Bottom,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("LateNotif", Modifier.weight(1f), color = colors.ink, style = pageTitle)
    if (state.topics.isNotEmpty()) {
      Text("$activeCount sur ${state.topics.size} actif${if (activeCount > 1) "s" else ""}", color = colors.muted, fontSize = 14.sp)
    }
  }
}

/**
 * Carte Protection : le switch général (masquage en pause quand il est coupé) et, s'il manque
 * des autorisations, le raccourci vers la configuration.
 */
@Composable
private fun HeroBand(state: AppState, missing: Int, activeCount: Int, repository: TopicRepository, onSetup: () -> Unit) {
  Box(Modifier.padding(bottom = 16.dp)) {
    ProtectionCard(
      title = if (state.masterEnabled) "Protection activée" else "Protection en pause",
      subtitle = statusLine(state, activeCount),
      highlighted = state.masterEnabled && missing == 0,
      shielded = state.masterEnabled,
      onToggle = repository::setMasterEnabled,
      showSetup = missing > 0,
      onSetup = onSetup,
    )
  }
}

/** Sujets du catalogue qui ont de nouveaux mots à proposer ; une rangée ouvre le sujet. */
@Composable
private fun SuggestionsSection(suggestions: Map<String, List<String>>, topics: List<Topic>, colors: LateColors, onEdit: (String) -> Unit) {
  val withWords = topics.filter { it.id in suggestions }
  if (withWords.isEmpty()) return
  SectionLabel("Nouveaux mots", withWords.size.toString())
  Column(verticalArrangement = Arrangement.spacedBy(groupGap)) {
    withWords.forEachIndexed { i, topic ->
      val count = suggestions[topic.id]?.size ?: 0
      GroupRow(i, withWords.size, onClick = { onEdit(topic.id) }) {
        TopicAvatar(topic.colorIndex, topic.name, 40.dp)
        RowTexts(
          topic.name.ifBlank { "Sans nom" },
          if (count == 1) "1 nouveau mot à ajouter" else "$count nouveaux mots à ajouter",
          Modifier.weight(1f),
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.muted)
      }
    }
  }
}

/** Intitulé de la liste des sujets, avec leur nombre. */
@Composable
private fun StatusRow(state: AppState) {
  SectionLabel("Mes sujets", state.topics.size.takeIf { it > 0 }?.toString())
}

/** Remplace la liste quand aucun sujet n'existe encore. */
@Composable
private fun EmptyTopics(colors: LateColors) {
  Column(
    Modifier
      .fillMaxWidth()
      .clip(cardShape)
      .background(colors.surface)
      .padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Aucun sujet pour l'instant", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    Text(
      "Ajoute un sujet pour masquer les notifications qui en parlent.",
      color = colors.muted,
      fontSize = 14.sp,
      textAlign = TextAlign.Center,
    )
  }
}

/** Mention discrète en bas de l'écran. */
@Composable
private fun Footer(colors: LateColors) {
  Text(
    "Tout reste sur ce téléphone.",
    Modifier.fillMaxWidth().padding(top = 24.dp),
    color = colors.muted,
    fontSize = 13.sp,
    textAlign = TextAlign.Center,
  )
}
