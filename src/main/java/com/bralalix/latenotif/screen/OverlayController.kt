/*
 * Draws covers over the screen as accessibility overlay windows. One full-screen view that touches
 * pass through paints every cover, and a small touchable handle window sits at each cover's
 * top-right corner. show and shift replace the cover list and call render, which creates the
 * painting view when first needed, trims or adds handles to match and moves them; an empty list
 * tears everything down through destroy. The single covers list is read by render, the painting
 * view and the handle listeners.
 */
package com.bralalix.latenotif.screen

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import com.bralalix.latenotif.R
import com.bralalix.latenotif.data.TopicPalette

/**
 * Owns the cover boxes and the handles that lift them.
 */
class OverlayController(
  private val context: Context,
  private val onReveal: (Cover) -> Unit,
) {
  private val windowManager = context.getSystemService(WindowManager::class.java)
  private val density = context.resources.displayMetrics.density
  /**
   * Sizes are in dp converted to pixels: at density 2.75 the handle is 121 px and the margin 16
   * px.
   */
  private val handleSize = (44 * density).toInt()
  private val handleMargin = (6 * density).toInt()

  /**
   * Null whenever no covers are shown; created on the first render with covers and removed in
   * destroy.
   */
  private var coverView: CoverView? = null
  /**
   * Handle i belongs to covers[i], so render keeps this list the same length as covers.
   */
  private val handles = mutableListOf<ImageView>()
  private var covers: List<Cover> = emptyList()

  val hasCovers: Boolean
    get() = covers.isNotEmpty()

  fun show(newCovers: List<Cover>) {
    // Cover is a data class, so an identical list, matching boxes, names, ids and colors, skips
    // all window work.
    if (newCovers == covers) return
    covers = newCovers
    render()
  }

  /**
   * Moves every cover by (dx, dy) and redraws.
   */
  fun shift(dx: Int, dy: Int) {
    if (covers.isEmpty() || (dx == 0 && dy == 0)) return
    // The moved list replaces the stored one, so later show calls compare against the shifted
    // boxes.
    covers = covers.map { it.copy(box = it.box.offset(dx, dy)) }
    render()
  }

  /**
   * Going through show makes a repeated clear do nothing, while the first one reaches render with
   * no covers and so calls destroy.
   */
  fun clear() = show(emptyList())

  fun destroy() {
    covers = emptyList()
    // runCatching swallows removal failures so teardown always finishes and drops every reference.
    coverView?.let { runCatching { windowManager.removeView(it) } }
    coverView = null
    handles.forEach { runCatching { windowManager.removeView(it) } }
    handles.clear()
  }

  private fun render() {
    if (covers.isEmpty()) {
      destroy()
      return
    }

    var view = coverView
    if (view == null) {
      view = CoverView(context)
      windowManager.addView(view, coverLayoutParams())
      coverView = view
    }
    view.covers = covers
    // The window already fills the screen, so only a repaint is needed for the new boxes.
    view.invalidate()

    // One handle per cover, at the top-right corner inside it; extra handles are removed.
    while (handles.size > covers.size) {
      // Removing from the end keeps the surviving handles at the same indices as their covers.
      runCatching { windowManager.removeView(handles.removeAt(handles.size - 1)) }
    }
    covers.forEachIndexed { i, cover ->
      val x = (cover.box.right - handleSize - handleMargin).coerceAtLeast(cover.box.left)
      val y = cover.box.top + handleMargin
      val existing = handles.getOrNull(i)
      if (existing != null) {
        // Reuses the params the window was added with; only a changed position calls
        // updateViewLayout.
        val lp = existing.layoutParams as WindowManager.LayoutParams
        if (lp.x != x || lp.y != y) {
          lp.x = x
          lp.y = y
          windowManager.updateViewLayout(existing, lp)
        }
      } else {
        val handle = createHandle(i)
        windowManager.addView(handle, handleLayoutParams(x, y))
        handles.add(handle)
      }
    }
  }

  private fun createHandle(index: Int): ImageView {
    val handle = ImageView(context)
    val dark = isDark(handle.context)
    handle.setImageResource(R.drawable.ic_masked)
    handle.setColorFilter(if (dark) INK_DARK else INK_LIGHT)
    val pad = (11 * density).toInt()
    handle.setPadding(pad, pad, pad, pad)
    handle.background =
      GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (dark) HANDLE_DARK else HANDLE_LIGHT)
      }
    handle.contentDescription = handle.context.getString(R.string.cover_handle_description)
    handle.setOnClickListener {
      Toast.makeText(handle.context, R.string.cover_handle_hint, Toast.LENGTH_SHORT).show()
    }
    handle.setOnLongClickListener {
      // covers is read at press time, so after shift or a new list the handle reveals whatever
      // cover now sits at its index; an index past the end does nothing.
      covers.getOrNull(index)?.let(onReveal)
      // Returning true consumes the long press, so the tap toast does not also fire.
      true
    }
    return handle
  }

  /**
   * Shared window setup: never focusable, positioned in screen coordinates from the top-left
   * corner, and allowed past screen limits and into cutouts so window positions line up with
   * screen boxes.
   */
  private fun baseLayoutParams(width: Int, height: Int, flags: Int) =
    WindowManager.LayoutParams(
      width,
      height,
      WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
        flags,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      // Android R and later use ALWAYS, P and Q fall back to SHORT_EDGES, and older releases set
      // no cutout mode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }

  private fun coverLayoutParams() =
    baseLayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
    )

  private fun handleLayoutParams(x: Int, y: Int) =
    baseLayoutParams(handleSize, handleSize, 0).apply {
      this.x = x
      this.y = y
    }

  /**
   * Paints the covers: one solid rounded box per hidden span, sized to it exactly.
   */
  private class CoverView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * Text sizes use scaledDensity, so they follow the user's font scale.
     */
    private val scaledDensity = resources.displayMetrics.scaledDensity

    var covers: List<Cover> = emptyList()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val namePaint =
      TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 15 * scaledDensity
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      }
    private val hintPaint =
      TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13 * scaledDensity
        textAlign = Paint.Align.CENTER
      }
    private val hint = context.getString(R.string.cover_label)
    private val radius = 18 * density
    private val dotRadius = 5 * density
    private val dotGap = 8 * density

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private val location = IntArray(2)
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
      // Colors are chosen on each draw, so a night-mode change appears on the next repaint.
      val dark = isDark(context)
      fill.color = if (dark) COVER_DARK else COVER_LIGHT
      namePaint.color = if (dark) INK_DARK else INK_LIGHT
      hintPaint.color = if (dark) MUTED_DARK else MUTED_LIGHT
      // Boxes are in screen coordinates; subtracting this view's screen position maps them onto
      // its canvas.
      getLocationOnScreen(location)
      for (cover in covers) {
        val b = cover.box
        rect.set(
          (b.left - location[0]).toFloat(),
          (b.top - location[1]).toFloat(),
          (b.right - location[0]).toFloat(),
          (b.bottom - location[1]).toFloat(),
        )
        canvas.drawRoundRect(rect, radius, radius, fill)

        // Covers tall enough for a line of text show the topic name with its color dot; taller
        // ones also show the hint below it.
        if (rect.height() >= namePaint.textSize * 1.6f) {
          val filledName =
            TextUtils.ellipsize(
              cover.topicName,
              namePaint,
              rect.width() - 2 * 16 * density - 2 * dotRadius - dotGap,
              TextUtils.TruncateAt.END,
            )
          val nameWidth = namePaint.measureText(filledName, 0, filledName.length)
          val lifted = rect.height() >= 64 * density
          val lineY = if (lifted) rect.centerY() - 10 * density else rect.centerY()
          val nameCenterX = rect.centerX()
          // Centers dot, gap and name as one group: a 200 px name with dotRadius 10 and gap 16
          // starts 118 px left of center.
          val nameLeftEdge = nameCenterX - (2 * dotRadius + dotGap + nameWidth) / 2f

          dot.color = TopicPalette.color(cover.colorIndex, dark)
          canvas.drawCircle(nameLeftEdge + dotRadius, lineY, dotRadius, dot)

          // ascent is negative, so subtracting the midpoint of ascent and descent puts the text's
          // middle on lineY.
          val baseline = lineY - (namePaint.descent() + namePaint.ascent()) / 2f
          canvas.drawText(
            filledName,
            0,
            filledName.length,
            nameLeftEdge + 2 * dotRadius + dotGap,
            baseline,
            namePaint,
          )
          if (lifted) {
            val hintBaseline =
              rect.centerY() + 12 * density -
                (hintPaint.descent() + hintPaint.ascent()) / 2f
            canvas.drawText(hint, rect.centerX(), hintBaseline, hintPaint)
          }
        }
      }
    }
  }

  private companion object {
    /**
     * Opaque ARGB colors; isDark picks between each dark and light pair.
     */
    const val COVER_DARK = 0xFF23262F.toInt()

    const val COVER_LIGHT = 0xFFE4E6F0.toInt()

    const val INK_DARK = 0xFFECEDF2.toInt()

    const val INK_LIGHT = 0xFF14161C.toInt()

    const val MUTED_DARK = 0xFFA3A8B8.toInt()

    const val MUTED_LIGHT = 0xFF4A4F5E.toInt()

    const val HANDLE_DARK = 0xFF3A3E4B.toInt()

    const val HANDLE_LIGHT = 0xFFFFFFFF.toInt()

    /** Reads the night bits of the context's uiMode. */
    fun isDark(context: Context): Boolean =
      (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
  }
}
