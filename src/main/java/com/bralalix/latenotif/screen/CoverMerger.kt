/*
 * Folds covers one at a time into an accumulator, so no two returned boxes intersect.
 */
package com.bralalix.latenotif.screen

/**
 * Reduces covers to non-intersecting regions: covers whose boxes intersect merge (union the
 * boxes, combine the ids), keeping the topic and color of the cover already collected. Empty
 * boxes are dropped.
 */
object CoverMerger {
  fun merge(covers: List<Cover>): List<Cover> {
    val acc = mutableListOf<Cover>()
    for (start in covers) {
      var cur = start
      if (cur.box.isEmpty) continue
      while (true) {
        // Searching again after each merge is needed because the grown box may now reach covers it
        // missed; a cover bridging two apart ones ends as one cover holding all three id sets.
        val idx = acc.indexOfFirst { it.box.intersects(cur.box) }
        if (idx < 0) break
        val a = acc.removeAt(idx)
        cur = Cover(a.box.union(cur.box), a.topicName, a.ids + cur.ids, a.colorIndex)
      }
      acc.add(cur)
    }
    return acc
  }
}
