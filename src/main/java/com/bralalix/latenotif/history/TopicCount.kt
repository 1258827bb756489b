package com.bralalix.latenotif.history

import kotlinx.serialization.Serializable

/** Aggregated totals for one topic. */
@Serializable
data class TopicCount(val name: String, val colorIndex: Int, val count: Int, val lastTime: Long)
