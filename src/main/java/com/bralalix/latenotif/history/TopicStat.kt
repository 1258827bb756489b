package com.bralalix.latenotif.history

/** Aggregated stats for one topic, derived from the history. */
data class TopicStat(
    val topicId: String,
    val name: String,
    val colorIndex: Int,
    val count: Int,
    val lastTime: Long
)
