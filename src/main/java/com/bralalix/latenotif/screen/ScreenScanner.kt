/*
 * Finds visible, non-editable text on screen that matches an active topic and turns each match
 * into a Cover box, skipping texts whose id is in the revealed set. scan walks the tree
 * depth-first through visit, where each text is checked through matchTopic and its LRU cache.
 * blockFor then climbs from the matched node to choose the area to cover. The raw covers are
 * combined by CoverMerger.merge. The visited counter and the rect buffer are shared by all calls
 * of one scan, so one instance must not run two scans at once.
 */
package com.bralalix.latenotif.screen

import android.graphics.Rect
import android.util.LruCache
import android.view.accessibility.AccessibilityNodeInfo
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.match.CompiledTopics
import com.bralalix.latenotif.match.TextNormalizer

/**
 * Parcourt l'arbre d'accessibilité, trouve les nœuds de texte visibles qui
 * correspondent aux sujets actifs et renvoie la liste de [Cover] réunie par
 * [CoverMerger.merge]. Le parcours est borné en profondeur ([MAX_DEPTH]) et en
 * nombre de nœuds ([MAX_NODES]).
 */
internal class ScreenScanner(private val topics: CompiledTopics) {

    private companion object {
        /**
         * Caps on nodes visited per scan, recursion depth and parent steps in blockFor, so a huge
         * or deep tree cannot stall the service.
         */
        const val MAX_NODES = 3000
        const val MAX_DEPTH = 60
        const val MAX_CLIMB = 25

        // Marqueur « texte déjà vérifié, aucune correspondance » pour le cache
        val NO_MATCH = Any()
        /**
         * Matched as substrings of the class name, so a class whose name ends in RecyclerView also
         * counts as a list.
         */
        val LIST_CLASS_HINTS = listOf("RecyclerView", "ListView", "GridView")
    }

    /**
     * Reset at the start of each scan and counted across the whole recursion, not per branch.
     */
    private var visited = 0
    /**
     * Holds NO_MATCH for texts without a match because LruCache does not accept null values.
     */
    private val matchCache = LruCache<String, Any>(1000)
    /**
     * Overwritten by every getBoundsInScreen call, so each result is turned into a Box at once.
     */
    private val rect = Rect()

    fun scan(root: AccessibilityNodeInfo, revealed: Set<Int>): List<Cover> {
        if (topics.isEmpty()) return emptyList()
        // The root's bounds become the window that every block is limited to.
        root.getBoundsInScreen(rect)
        val window = rect.toBox()
        val raw = ArrayList<Cover>()
        visited = 0
        visit(root, 0, window, revealed, raw)
        return CoverMerger.merge(raw)
    }

    private fun visit(
        node: AccessibilityNodeInfo,
        depth: Int,
        window: Box,
        revealed: Set<Int>,
        out: MutableList<Cover>,
    ) {
        // The pre-increment counts this node even if it is then skipped, and after 3000 every
        // later call returns at once.
        if (depth > MAX_DEPTH || ++visited > MAX_NODES) return
        // An invisible node's subtree is skipped as well.
        if (!node.isVisibleToUser) return

        // On ne touche pas aux champs de saisie.
        if (!node.isEditable) {
            // Text and description are joined, e.g. "Title" and "desc" give "Title\ndesc", so a
            // topic can match either part.
            val raw = listOfNotNull(node.text, node.contentDescription).joinToString("\n")
            if (raw.isNotBlank()) {
                matchTopic(raw)?.let { topic ->
                    val id = TextNormalizer.normalize(raw).hashCode()
                    if (id !in revealed) {
                        val block = blockFor(node, window)
                        if (!block.isEmpty) {
                            out += Cover(
                                box = block,
                                topicName = topic.name,
                                ids = setOf(id),
                                colorIndex = topic.colorIndex,
                            )
                        }
                    }
                }
            }
        }
        // Null children are skipped and their siblings are still visited.
        for (i in 0 until node.childCount) visit(node.getChild(i) ?: continue, depth + 1, window, revealed, out)
    }

    private fun matchTopic(text: String): Topic? {
        val cached = matchCache.get(text)
        // A NO_MATCH entry fails the cast and returns null without searching again.
        if (cached != null) return cached as? Topic
        val topic = topics.findMatch(text)
        matchCache.put(text, topic ?: NO_MATCH)
        return topic
    }

    /**
     * Remonte l'arbre (au plus [MAX_CLIMB] pas) jusqu'au premier ancêtre
     * défilable, en relevant les limites des ancêtres cliquables. Le bloc final
     * est choisi par [BlockChooser.choose], puis rogné aux limites du conteneur
     * défilant (ou de la fenêtre, s'il n'y en a pas).
     */
    private fun blockFor(start: AccessibilityNodeInfo, window: Box): Box {
        start.getBoundsInScreen(rect)
        val text = rect.toBox()

        val above = ArrayList<Box>()
        var scrollBounds = window
        var listItem: Box? = null

        var current: AccessibilityNodeInfo = start
        // The climb stops at the root, at the first scrollable ancestor, or after 25 steps.
        for (steps in 0 until MAX_CLIMB) {
            val parent = current.parent ?: break
            if (parent.isScrollable) {
                parent.getBoundsInScreen(rect)
                scrollBounds = rect.toBox().clipTo(window)
                // In a list, the child of the list on the path up from the text is taken as the
                // list item.
                if (isList(parent)) {
                    current.getBoundsInScreen(rect)
                    listItem = rect.toBox()
                }
                break
            }
            if (parent.isClickable || parent.isLongClickable) {
                parent.getBoundsInScreen(rect)
                above += rect.toBox()
            }
            current = parent
        }

        return BlockChooser.choose(text, above, listItem, window).clipTo(scrollBounds)
    }

    /**
     * Un nœud défilable compte comme une liste s'il a un collectionInfo, si son
     * nom de classe ressemble à une liste ou s'il a au moins deux enfants directs.
     */
    private fun isList(scrollable: AccessibilityNodeInfo): Boolean {
        if (scrollable.collectionInfo != null) return true
        val cls = scrollable.className?.toString().orEmpty()
        if (LIST_CLASS_HINTS.any { it in cls }) return true
        // With no other hint, any scrollable node with two or more direct children is treated as a
        // list.
        return scrollable.childCount >= 2
    }

    private fun Rect.toBox() = Box(left, top, right, bottom)
}
