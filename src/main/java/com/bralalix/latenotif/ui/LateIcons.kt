/*
 * Builds a fixed set of 24×24 line icons as Compose vectors, each drawn as black strokes of width
 * 2 with round caps and joins. Every public or private icon is a lazy property that calls icon
 * once on first access and then returns the same cached vector. Path strings are written directly
 * or produced by circle and roundRect, which emit relative SVG path commands. category maps a
 * string id to one of the private category icons.
 */
package com.bralalix.latenotif.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object LateIcons {

    /**
     * Each string is parsed as SVG path data in a 24×24 viewport and added as a separate stroked
     * path, so paths may overlap or stay disconnected. No fill is passed, so the shapes only show
     * their outlines.
     */
    private fun icon(name: String, vararg paths: String): ImageVector {
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        paths.forEach { pathData ->
            builder.addPath(
                pathData = addPathNodes(pathData),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        return builder.build()
    }

    /**
     * Starts at the leftmost point and draws two half-circle arcs, because a single SVG arc whose
     * end equals its start draws nothing. For example, circle(12f, 12f, 9f) moves to 3.0 12.0,
     * arcs +18 in x, then arcs −18 back.
     */
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${r * 2} 0a$r $r 0 1 0 ${-r * 2} 0"

    /**
     * Traces the outline clockwise from the end of the top-left corner: straight edges of w−2r and
     * h−2r joined by quarter arcs of radius r. This needs 2r ≤ w and 2r ≤ h, otherwise the edge
     * lengths turn negative. For example, (2, 7, 20, 10, 5) gives a vertical edge of 0, which
     * makes a pill shape.
     */
    private fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} ${r}h${-(w - 2 * r)}a$r $r 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a$r $r 0 0 1 $r ${-r}z"

    val shield: ImageVector by lazy {
        icon(
            "shield",
            "M12 3l8 3v6c0 4.5-3.4 8.3-8 9-4.6-.7-8-4.5-8-9V6l8-3z",
            "M9 12l2 2 4-4"
        )
    }

    /**
     * Same outline as shield, without the check-mark path.
     */
    val shieldOff: ImageVector by lazy {
        icon(
            "shieldOff",
            "M12 3l8 3v6c0 4.5-3.4 8.3-8 9-4.6-.7-8-4.5-8-9V6l8-3z"
        )
    }

    val eyeOff: ImageVector by lazy {
        icon(
            "eyeOff",
            "M3 3l18 18",
            "M10.6 6.1A9.8 9.8 0 0 1 12 6c5 0 9 6 9 6a16 16 0 0 1-2.6 3.2",
            "M6.6 6.6C4.3 8.1 3 10.6 3 12c0 0 4 6 9 6 1.6 0 3-.4 4.3-1.1",
            "M9.9 9.9a3 3 0 0 0 4.2 4.2"
        )
    }

    val apps: ImageVector by lazy {
        icon(
            "apps",
            roundRect(4f, 4f, 6f, 6f, 1.5f),
            roundRect(14f, 4f, 6f, 6f, 1.5f),
            roundRect(4f, 14f, 6f, 6f, 1.5f),
            roundRect(14f, 14f, 6f, 6f, 1.5f)
        )
    }

    /**
     * The second line is only 0.01 long. Its round cap makes it render as a dot under the stroke.
     */
    val alert: ImageVector by lazy {
        icon(
            "alert",
            circle(12f, 12f, 9f),
            "M12 7.5v5.5",
            "M12 16.5v.01"
        )
    }

    val history: ImageVector by lazy {
        icon(
            "history",
            "M3 12a9 9 0 1 0 3-6.7L3 8",
            "M3 3v5h5",
            "M12 7v5l3 2"
        )
    }

    val chart: ImageVector by lazy {
        icon(
            "chart",
            "M4 20h16",
            "M7 16v-5",
            "M12 16V6",
            "M17 16v-8"
        )
    }

    /**
     * The pill-shaped track from roundRect, with a knob circle on its right half.
     */
    val toggle: ImageVector by lazy {
        icon(
            "toggle",
            roundRect(2f, 7f, 20f, 10f, 5f),
            circle(16f, 12f, 2.5f)
        )
    }

    val backup: ImageVector by lazy {
        icon(
            "backup",
            "M12 15V4",
            "M8 8l4-4 4 4",
            "M5 14v4a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2v-4"
        )
    }

    val sparkle: ImageVector by lazy {
        icon(
            "sparkle",
            "M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z",
            "M19 16l.7 1.8 1.8.7-1.8.7L19 21l-.7-1.8-1.8-.7 1.8-.7z"
        )
    }

    val paste: ImageVector by lazy {
        icon(
            "paste",
            roundRect(6f, 4f, 12f, 17f, 2f),
            "M9 4V3h6v1",
            "M9 10h6M9 14h4"
        )
    }

    val download: ImageVector by lazy {
        icon(
            "download",
            "M12 4v11",
            "M8 11l4 4 4-4",
            "M5 20h14"
        )
    }

    val upload: ImageVector by lazy {
        icon(
            "upload",
            "M12 15V4",
            "M8 8l4-4 4 4",
            "M5 20h14"
        )
    }

    /**
     * Unknown or unmatched ids fall back to the series icon, so the function always returns an
     * icon.
     */
    fun category(id: String): ImageVector = when (id) {
        "series" -> series
        "cinema" -> cinema
        "animes" -> animes
        "jeux" -> games
        "sport" -> sport
        "tele" -> tv
        "actualite" -> news
        "culture" -> culture
        "tech" -> tech
        else -> series
    }

    private val series: ImageVector by lazy {
        icon(
            "series",
            roundRect(3f, 7f, 18f, 13f, 2f),
            "M8 3l4 4 4-4"
        )
    }

    private val cinema: ImageVector by lazy {
        icon(
            "cinema",
            roundRect(3f, 4f, 18f, 16f, 2f),
            "M7 4v16M17 4v16M3 9h4M3 15h4M17 9h4M17 15h4"
        )
    }

    private val animes: ImageVector by lazy {
        icon(
            "animes",
            "M12 3c.7 4.6 2.4 6.3 7 7-4.6.7-6.3 2.4-7 7-.7-4.6-2.4-6.3-7-7 4.6-.7 6.3-2.4 7-7z",
            "M19 16v4M17 18h4"
        )
    }

    private val games: ImageVector by lazy {
        icon(
            "games",
            roundRect(2f, 7f, 20f, 11f, 5f),
            "M7 11v3M5.5 12.5h3",
            "M16 11.5h.01M18 13.5h.01"
        )
    }

    private val sport: ImageVector by lazy {
        icon(
            "sport",
            "M8 21h8M12 17v4M7 4h10v5a5 5 0 0 1-10 0V4z",
            "M17 5h3v2a3 3 0 0 1-3 3M7 5H4v2a3 3 0 0 0 3 3"
        )
    }

    private val tv: ImageVector by lazy {
        icon(
            "tv",
            roundRect(2f, 7f, 14f, 10f, 2f),
            "M16 11l6-3v8l-6-3"
        )
    }

    private val news: ImageVector by lazy {
        icon(
            "news",
            roundRect(3f, 5f, 18f, 14f, 2f),
            "M7 9h10M7 12.5h10M7 16h6"
        )
    }

    private val culture: ImageVector by lazy {
        icon(
            "culture",
            "M3 5h6a3 3 0 0 1 3 3v12a2 2 0 0 0-2-2H3z",
            "M21 5h-6a3 3 0 0 0-3 3v12a2 2 0 0 1 2-2h7z"
        )
    }

    private val tech: ImageVector by lazy {
        icon(
            "tech",
            roundRect(6f, 6f, 12f, 12f, 2f),
            "M9 2v4M15 2v4M9 18v4M15 18v4M2 9h4M2 15h4M18 9h4M18 15h4"
        )
    }
}
