/*
 * Pins the cover geometry: how overlapping covers merge, and which enclosing box covers a matching
 * node.
 */
package com.bralalix.latenotif.screen

import org.junit.Assert.assertEquals
import org.junit.Test

class CoverRulesTest {

    @Test
    fun coversMergeUntilNoTwoIntersect() {
        val a = Cover(Box(0, 0, 100, 100), "A", setOf(1))
        val b = Cover(Box(200, 0, 300, 100), "B", setOf(2), colorIndex = 2)
        val bridge = Cover(Box(50, 50, 250, 80), "C", setOf(3), colorIndex = 3)
        val touching = Cover(Box(300, 0, 400, 100), "D", setOf(4))
        val empty = Cover(Box(5, 5, 5, 50), "E", setOf(5))
        // Boxes are left, top, right, bottom: the bridge overlaps A and B, so all three merge into
        // 0–300 with B's label and colour, while D only shares x=300 and zero-width E is dropped.
        assertEquals(listOf(Cover(Box(0, 0, 300, 100), "B", setOf(1, 2, 3), colorIndex = 2), touching),
            CoverMerger.merge(listOf(a, b, empty, bridge, touching)))
    }

    @Test
    fun blockIsTheListItemOrTheOutermostCardThatFits() {
        val window = Box(0, 0, 1000, 2000)
        val node = Box(0, 100, 500, 150)
        fun tall(height: Int) = Box(0, 0, 1000, height)
        assertEquals(tall(4000), BlockChooser.choose(node, listOf(tall(300)), tall(4000), window))
        // A 4001-tall list item is refused where 4000 was taken; among the cards 900 wins over the
        // later 800, once 1500 fails to fit.
        assertEquals(tall(900), BlockChooser.choose(node, listOf(300, 900, 1500, 800).map(::tall), tall(4001), window))
        assertEquals(node, BlockChooser.choose(node, listOf(tall(1500)), null, window))
    }
}
