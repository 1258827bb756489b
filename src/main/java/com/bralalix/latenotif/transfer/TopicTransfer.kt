/*
 * Turns topics and the per-app filter into text and back: a readable JSON backup of the whole
 * state, a compact share code that wraps one topic in a human message, and a decoder that accepts
 * either form and returns null for anything else. A decoded file is then passed to merge, which
 * folds it into a copy of the AppState and reports each topic's outcome by name. Sharing starts
 * from toShared, and both writers serialize the same BackupFile shape. The only state held between
 * calls is the two Json configurations.
 */
package com.bralalix.latenotif.transfer

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.data.TopicPalette
import com.bralalix.latenotif.match.TextNormalizer
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Sauvegarde, restauration et partage de sujets de LateNotif.
 *
 * Deux formats, deux besoins :
 *  - **fichier de sauvegarde** ([exportBackup]) : JSON lisible (`prettyPrint`) avec tous
 *    les sujets (un ou plusieurs) + les applications activées ;
 *  - **partage** ([shareText]) : le JSON compact est encodé en base64 URL-safe
 *    (sans remplissage) et précédé de [SHARE_PREFIX] pour être retrouvé dans un
 *    texte libre lors d'un copier-coller.
 *
 * Toute entrée externe est décodée défensivement : un partage corrompu, tronqué ou qui
 * n'a rien à voir donne `null` au lieu de planter. La fusion à l'import ([merge]) est
 * additive et douce (voir la KDoc vers le bas).
 */
object TopicTransfer {

    /** Préfixe d'un code de partage ; permet d'extraire le code d'un texte libre. */
    const val SHARE_PREFIX = "LATENOTIF:"

    // prettyPrint pour un fichier lisible ; encodeDefaults pour que les valeurs par
    // défaut soient écrites aussi.
    private val json = Json {
        // Unknown keys are skipped so that a file carrying fields this code does not declare still
        // parses instead of throwing.
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    // Compact pour le code de partage (taille du message) : ignoreUnknownKeys reste,
    // encodeDefaults=false garde le JSON réduit au strict nécessaire.
    private val compact = Json {
        // The decoder also uses this configuration, for pasted backup JSON as well as share codes;
        // with encodeDefaults off, fields left out of a share code fall back to their declared
        // defaults when read.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // --- partage d'un sujet ---------------------------------------------------------

    // Le sujet voyage avec ses prochaines sorties (releaseDates) et son catalogId.
    // `enabled` n'est conservé que si `keepEnabled` ; sinon le sujet arrive actif.
    fun toShared(topic: Topic, keepEnabled: Boolean): SharedTopic = SharedTopic(
        name = topic.name,
        keywords = topic.keywords,
        enabled = if (keepEnabled) topic.enabled else true,
        color = topic.color,
        catalogId = topic.catalogId,
        releaseDates = topic.releaseDates,
    )

    /** JSON complet et « beau » : tous les sujets + le filtre par application. */
    fun exportBackup(state: AppState, now: Long): String =
        json.encodeToString(
            BackupFile.serializer(),
            BackupFile(
                exportedAt = now,
                topics = state.topics.map { toShared(it, keepEnabled = true) },
                screenFilterEnabled = state.screenFilterEnabled,
                filteredApps = state.filteredApps.sorted(),
            ),
        )

    /**
     * Code de partage d'un sujet : JSON compact en base64 URL-safe, précédé d'une ligne
     * humaine + [SHARE_PREFIX]. Le destinataire voit un vrai message au lieu d'un bloc de
     * caractères, et le décodage reste robuste : il prend le code qui suit le préfixe.
     */
    fun shareText(topic: Topic): String {
        // Only one topic is wrapped, with keepEnabled false, so the recipient always receives it
        // enabled.
        val plain = compact.encodeToString(
            BackupFile.serializer(),
            BackupFile(topics = listOf(toShared(topic, keepEnabled = false))),
        )
        // Sans remplissage « = ».
        val code = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(plain.toByteArray(Charsets.UTF_8))
        // The "Sans nom" fallback only affects the readable line; the encoded payload keeps the
        // real, possibly blank, name.
        val name = topic.name.ifBlank { "Sans nom" }
        val words = topic.keywords.joinToString(", ")
        return buildString {
            append("Sujet LateNotif « $name » (${topic.keywords.size} mots-clés) : $words\n")
            append('\n')
            append("Pour l'ajouter : partage ce message vers LateNotif, ou copie-le puis " +
                "LateNotif > Sauvegarde et partage > Coller un sujet partagé.\n")
            // The code is appended last with no trailing newline, so in an untouched message the
            // decoder's scan runs to the end of the text.
            append(SHARE_PREFIX).append(code)
        }
    }

    /**
     * Décode du texte collé/partagé en [BackupFile]. Accepte :
     *  - un code de partage (base64 précédé de [SHARE_PREFIX], éventuellement entouré de texte) ;
     *  - un JSON collé tel quel (fichier de sauvegarde ouvert quelque part) ;
     *  - autre chose (renvoie `null`).
     * Ne plante jamais : entrée vide, corrompue, tronquée ou d'un autre format ⇒ `null`.
     */
    fun decode(text: String): BackupFile? {
        // Trimming lets a backup JSON pasted with surrounding blank lines still be detected by its
        // leading brace.
        val trimmed = text.trim()
        val decoded = if (trimmed.startsWith("{")) {
            trimmed // JSON collé tel quel
        } else {
            // Only the first occurrence of the prefix is used; text before it, such as the human
            // line, is ignored.
            val i = trimmed.indexOf(SHARE_PREFIX)
            if (i < 0) return null
            // Le code va du préfixe jusqu'au premier caractère qui n'est pas du base64url :
            // l'import ne repose pas sur une mise en forme propre du texte collé (le format
            // URL-safe n'utilise que lettres, chiffres, « - » et « _ »).
            val payload = trimmed.substring(i + SHARE_PREFIX.length).takeWhile {
                // isLetterOrDigit also accepts non-ASCII letters; if one directly follows the
                // code, it is kept in the payload and decoding then fails, giving null.
                it.isLetterOrDigit() || it == '-' || it == '_'
            }
            // Une longueur invalide (code tronqué d'un caractère) lance ⇒ attrapé ici.
            try {
                // A truncated code can have a length that no base64 input produces: a 5-character
                // payload leaves 5 mod 4 = 1 character, which the decoder rejects by throwing.
                String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
            } catch (_: Throwable) {
                return null
            }
        }
        val file = try {
            // Any JSON whose fields match BackupFile parses here, so the format check below is
            // what rejects unrelated objects.
            compact.decodeFromString(BackupFile.serializer(), decoded)
        } catch (_: Throwable) {
            return null
        }
        if (file.format != BackupFile.FORMAT) return null
        // Un sujet sans nom ET sans mot-clé n'est qu'une coquille vide ; on l'écarte pour
        // ne pas créer de sujet fantôme à l'import.
        val topics = file.topics.filterNot { it.name.isBlank() && it.keywords.isEmpty() }
        val cleaned = file.copy(topics = topics)
        // A file with no usable topic is still returned when filteredApps is present, even as an
        // empty list, so a filter-only backup is not lost.
        return if (cleaned.topics.isNotEmpty() || cleaned.filteredApps != null) cleaned else null
    }

    // --- fusion à l'import ----------------------------------------------------------

    /**
     * Fusionne un [BackupFile] dans [state], de façon additive et douce :
     *
     *  - **sujet inconnu** (ni même catalogId, ni même nom normalisé) : ajouté avec un id
     *    fourni par [newId] ;
     *  - **sujet déjà connu** : pas de doublon. Ses nouveaux mots-clés sont ajoutés
     *    (union, dédupliquée sur un nom normalisé). Un sujet qui avait 0 mot-clé en reçoit
     *    donc. Nom / `enabled` / couleur gardent ceux de *notre* sujet : un import
     *    n'écrase jamais une personnalisation ;
     *  - **filtre par application** : l'union des applications activées (jamais de retrait),
     *    et le filtre ne se déclenche jamais tout seul (sinon une appli de plus ferait
     *    taire toutes les notifications non listées) : on le coche de l'import seulement si
     *    le fichier l'exigeait déjà, ou si notre filtre était déjà actif (on étend la liste).
     *
     * Non destructif, donc idempotent : ré-importer le même fichier ne duplique rien et
     * ajoute zéro mot-clé.
     */
    fun merge(
        state: AppState,
        file: BackupFile,
        newId: () -> String,
    ): MergeResult {
        // Working on a mutable copy leaves the caller's state untouched; the result carries a new
        // AppState.
        val topics = state.topics.toMutableList()
        val imported = mutableListOf<String>()
        val enriched = mutableListOf<String>()
        val already = mutableListOf<String>()

        for (shared in file.topics) {
            val key = TextNormalizer.normalize(shared.name)
            // The search also covers topics added earlier in this loop, so two entries of one file
            // with the same normalized name or catalogId end up as one topic. A blank name
            // normalizes to empty and can only match by catalogId.
            val existingIndex = topics.indexOfFirst { existing ->
                // Même catalogId, ou même nom normalisé (non vide).
                (shared.catalogId != null && existing.catalogId == shared.catalogId) ||
                    (key.isNotEmpty() && TextNormalizer.normalize(existing.name) == key)
            }
            if (existingIndex >= 0) {
                val current = topics[existingIndex]
                val union = unionWords(current.keywords, shared.keywords)
                // Concatenating, deduplicating and sorting means re-importing the same dates
                // leaves the list unchanged.
                val updatedDates = (current.releaseDates + shared.releaseDates)
                    .distinct()
                    .sorted()
                // On conserve notre nom, notre état, notre couleur ; on étend juste les
                // mots-clés et les prochaines sorties, et on reprend le catalogId du
                // fichier si notre sujet n'en a pas.
                val replaced = current.copy(
                    keywords = union,
                    catalogId = current.catalogId ?: shared.catalogId,
                    releaseDates = updatedDates,
                )
                // An unchanged copy means the file brought no new keyword, date or catalogId, so
                // the topic is reported as already known rather than enriched.
                if (replaced == current) already += current.name else enriched += current.name
                topics[existingIndex] = replaced
            } else {
                // Computed from the list as it grows, so several new topics in one import take
                // different free colors.
                val usedColors = topics.map(Topic::colorIndex).toSet()
                // Garde la couleur du fichier si elle est valide, sinon retombe sur le
                // comportement par défaut (prochaine couleur libre, ou tourne sur la palette).
                val color = shared.color.takeIf { it in 0 until TopicPalette.SIZE }
                    ?: (0 until TopicPalette.SIZE).firstOrNull { it !in usedColors }
                    ?: topics.size.mod(TopicPalette.SIZE)
                // Keywords go through unionWords with an empty base so incoming words are trimmed
                // and duplicates among them are dropped.
                topics += Topic(
                    id = newId(),
                    name = shared.name.trim(),
                    enabled = shared.enabled,
                    keywords = unionWords(emptyList(), shared.keywords),
                    color = color,
                    catalogId = shared.catalogId,
                    releaseDates = shared.releaseDates.distinct().sorted(),
                )
                // The trimmed name is reported, matching the name stored on the new topic.
                imported += shared.name.trim()
            }
        }

        // Filtre par application (additif). Le fichier ne déclenche le filtre que s'il le
        // demandait déjà ET qu'il livre au moins une application — sinon son `true` sans
        // liste viderait « toutes » les notifications. Un import ne coche donc jamais seul
        // le filtre de *notre* appareil ; il étend la liste dès qu'il en cite une.
        val mergedApps = file.filteredApps?.let { state.filteredApps + it } ?: state.filteredApps
        // Example: our filter is off and the file says true with an empty or missing list, so the
        // filter stays off. With one app listed, it turns on.
        val filterOn = state.screenFilterEnabled ||
            (file.screenFilterEnabled == true && file.filteredApps.orEmpty().isNotEmpty())

        return MergeResult(
            state = state.copy(
                topics = topics,
                screenFilterEnabled = filterOn,
                filteredApps = mergedApps,
            ),
            added = imported,
            completed = enriched,
            unchanged = already,
        )
    }

    /** Union de mots-clés, dédupliquée sur un nom normalisé ; conserve l'ordre et les
     *  orthographes d'origine (on n'uniformise pas la casse). */
    fun unionWords(existing: List<String>, extra: List<String>): List<String> {
        // Seeding the set with the existing keys means a new word is rejected when it matches an
        // existing one or an earlier word from extra; duplicates already inside existing are kept.
        val seen = existing.map(TextNormalizer::normalize).toMutableSet()
        val added = extra.map(String::trim).filter { word ->
            val key = TextNormalizer.normalize(word)
            // seen.add returns false for a key already present, which both filters and records the
            // word in one step; a word whose normalized key is empty is always dropped.
            key.isNotEmpty() && seen.add(key)
        }
        // Existing words come first in their original order, followed by the new words in the
        // order they appear in extra.
        return existing + added
    }

    /** Nom de fichier de sauvegarde pour la date donnée. */
    fun backupFileName(date: String): String = "latenotif-sauvegarde-$date.json"
}
