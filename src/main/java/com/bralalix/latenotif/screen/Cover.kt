package com.bralalix.latenotif.screen

/**
 * A span of notifications grouped behind one cover. [ids] marks which notifications the cover
 * hides.
 */
data class Cover(
  /** Union of the hidden notifications' boxes. */
  val box: Box,
  /** Name drawn on the cover. */
  val topicName: String,
  /** Source notification ids this span hides. */
  val ids: Set<Int>,
  val colorIndex: Int = 0,
)
