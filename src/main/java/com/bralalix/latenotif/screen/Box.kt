/*
 * An immutable screen rectangle in pixels, built from a node's bounds in screen coordinates. Edges
 * follow android.graphics.Rect: right and bottom are exclusive, so boxes that only touch do not
 * intersect, and a box with no width or no height is empty.
 */
package com.bralalix.latenotif.screen

import kotlin.math.max
import kotlin.math.min

/** Rectangle on screen, in pixels. */
data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {

  val height: Int
    get() = bottom - top

  /** True when the box covers no pixel, including an inverted box left by clipTo. */
  val isEmpty: Boolean
    get() = left >= right || top >= bottom

  /** True when the two boxes share at least one pixel. */
  fun intersects(other: Box): Boolean =
    left < other.right && other.left < right && top < other.bottom && other.top < bottom

  /** Smallest box holding both. */
  fun union(other: Box): Box =
    Box(min(left, other.left), min(top, other.top), max(right, other.right), max(bottom, other.bottom))

  /** The part of this box inside [bounds]; empty when they do not overlap. */
  fun clipTo(bounds: Box): Box =
    Box(max(left, bounds.left), max(top, bounds.top), min(right, bounds.right), min(bottom, bounds.bottom))

  fun offset(dx: Int, dy: Int): Box = Box(left + dx, top + dy, right + dx, bottom + dy)
}
