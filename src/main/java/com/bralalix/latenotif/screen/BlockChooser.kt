/*
 * Picks the region a cover should span from the boxes passed in, without keeping any state. It
 * prefers the list item and otherwise walks the clickable ancestors in the order given.
 */
package com.bralalix.latenotif.screen

/**
 * Picks the box to cover for a node: its list item when that isn't too tall, otherwise the
 * outermost clickable ancestor that stays within the card height limit.
 */
object BlockChooser {
  const val MAX_LIST_ITEM_HEIGHT_RATIO = 2.0f
  const val MAX_CARD_HEIGHT_RATIO = 0.6f

  fun choose(
    node: Box,
    clickableAncestors: List<Box>,
    listItem: Box?,
    window: Box,
  ): Box {
    // A list item may be up to twice the window height, so with a window of 2000 a 4000-tall item
    // is still chosen.
    if (listItem != null && listItem.height <= window.height * MAX_LIST_ITEM_HEIGHT_RATIO) {
      return listItem
    }
    var best = node
    val maxCard = window.height * MAX_CARD_HEIGHT_RATIO
    for (clickable in clickableAncestors) {
      // The walk stops at the first ancestor over the limit, so later smaller ones are never
      // reached: with window 2000 the limit is 1200, and heights 300, 900, 1500, 800 yield the 900
      // box.
      if (clickable.height > maxCard) break
      best = clickable
    }
    return best
  }
}
