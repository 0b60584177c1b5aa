package ee.daltero.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The view is built only in code with the bitmap to annotate, so there is no XML inflation
 * constructor.
 */
@SuppressLint("ViewConstructor")
class FeedbackCanvas(ctx: Context, private val bitmap: Bitmap) : View(ctx) {
  var color: Int = 0xffe53935.toInt()
  var stroke: Float = 3f
  var drawing: Boolean = true // when false, fingers pan/zoom; a stylus or eraser tip still draws/erases
  var erasing = false // pen removes whole strokes it touches instead of drawing

  private data class Mark(val path: Path, val color: Int, val width: Float)
  // Undoable history entries: a stroke that was added, or one that was erased (kept so it can be
  // re-added at its original position). Exactly one side is non-null.
  private data class Change(val added: Mark? = null, val removed: Mark? = null, val index: Int = -1)

  private val marks = ArrayList<Mark>() // draw order, bottom → top
  private val history = ArrayList<Change>() // undo stack
  private var current: Mark? = null

  // View transform: screen = bitmap * fit * zoom, offset by (x,y) from the centered position.
  private var zoom = 1f
  private var x = 0f
  private var y = 0f

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val scaleDetector = ScaleGestureDetector(
    ctx,
    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(d: ScaleGestureDetector): Boolean {
        val before = point(d.focusX, d.focusY)
        zoom = (zoom * d.scaleFactor).coerceIn(1f, 8f)
        val fit = fit()
        // Solves screen = doc * fit * zoom + centering offset + x for x, so the bitmap point under
        // the pinch focus stays fixed while the zoom changes.
        x = d.focusX - before[0] * fit * zoom - (width - bitmap.width * fit) / 2f
        y = d.focusY - before[1] * fit * zoom - (height - bitmap.height * fit) / 2f
        clampPan()
        invalidate()
        return true
      }
    },
  )
  private var lastX = 0f
  private var lastY = 0f
  private var multi = false

  init {
    setBackgroundColor(0xff202020.toInt())
    contentDescription = "Screenshot annotation canvas"
  }

  private fun remember(change: Change) {
    history.add(change)
    // Capped at 300 entries. The oldest is dropped, so changes that old can no longer be undone.
    if (history.size > 300) history.removeAt(0)
  }

  private fun finishStroke() {
    current?.let { remember(Change(added = it)) }
    current = null
  }

  // Eraser: hit-test each stroke against its stroke outline in document space and remove the
  // topmost one under the pen whole.
  private fun eraseAt(px: Float, py: Float) {
    val scale = fit() * zoom
    if (!scale.isFinite() || scale <= 0f) return
    val half = resources.displayMetrics.density * 12f / scale // document-space reach so the hit zone is a constant size on screen
    val hit = Paint(Paint.ANTI_ALIAS_FLAG)
    hit.style = Paint.Style.STROKE
    hit.strokeCap = Paint.Cap.ROUND
    hit.strokeJoin = Paint.Join.ROUND
    // Walks from the top of the draw order, so overlapping strokes lose the topmost first, and
    // only one stroke goes per call.
    for (i in marks.indices.reversed()) {
      val m = marks[i]
      // Widens the outline by half on each side. For example, width 3 with density 2 and scale 2
      // gives half = 12 and a hit width of 27.
      hit.strokeWidth = m.width + 2f * half
      val out = Path()
      hit.getFillPath(m.path, out)
      val b = RectF()
      out.computeBounds(b, true)
      val region = Region()
      // The clip region is the outline's bounds rounded outward plus 1 pixel, so fractional edges
      // are not cut off the region.
      region.setPath(out, Region(floor(b.left).toInt() - 1, floor(b.top).toInt() - 1,
        ceil(b.right).toInt() + 1, ceil(b.bottom).toInt() + 1))
      if (region.contains(px.roundToInt(), py.roundToInt())) {
        marks.removeAt(i)
        // The index is kept so that undo puts the stroke back at the same depth.
        remember(Change(removed = m, index = i))
        return
      }
    }
  }

  private fun fit(): Float = min(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())

  // Keep the image from flying off screen when zoomed past its fitted size: pinned to the view edge
  // when larger than the view, centered when smaller.
  private fun clampPan() {
    val fit = fit()
    val baseX = (width - bitmap.width * fit) / 2f
    val baseY = (height - bitmap.height * fit) / 2f
    val w = bitmap.width * fit * zoom
    val h = bitmap.height * fit * zoom
    // When larger than the view, the bounds keep the image's left edge at or left of 0 and its
    // right edge at or past the view width.
    x = if (w <= width) (width - w) / 2f - baseX else x.coerceIn(width - w - baseX, -baseX)
    y = if (h <= height) (height - h) / 2f - baseY else y.coerceIn(height - h - baseY, -baseY)
  }

  // Single transform used by both the bitmap and the strokes, so ink stays under the pen at any zoom.
  private fun transform(): Matrix {
    val fit = fit()
    val m = Matrix()
    m.postScale(fit * zoom, fit * zoom)
    m.postTranslate(x + (width - bitmap.width * fit) / 2f, y + (height - bitmap.height * fit) / 2f)
    return m
  }

  // Screen → bitmap (document) coordinates for stroke authoring.
  private fun point(px: Float, py: Float): FloatArray {
    val inv = Matrix()
    transform().invert(inv)
    val pts = floatArrayOf(px, py)
    inv.mapPoints(pts)
    return pts
  }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    c.save()
    c.concat(transform())
    paint.style = Paint.Style.FILL
    c.drawBitmap(bitmap, 0f, 0f, paint)
    for (m in marks) {
      paint.color = m.color
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = m.width
      paint.strokeCap = Paint.Cap.ROUND
      paint.strokeJoin = Paint.Join.ROUND
      c.drawPath(m.path, paint)
    }
    c.restore()
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
      multi = false
      lastX = e.x
      lastY = e.y
      parent?.requestDisallowInterceptTouchEvent(true) // keep the parent from intercepting pinch/pan
    }
    scaleDetector.onTouchEvent(e)

    if (e.pointerCount > 1 || e.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      multi = true
      // The abandoned stroke was never passed to finishStroke, so it leaves no history entry.
      current?.let { marks.remove(it) } // abandon any stroke started by a finger resting on the canvas
      current = null
      // Follows a finger that stays down, so a move after the other finger lifts pans from there.
      val stays = if (e.actionMasked == MotionEvent.ACTION_POINTER_UP && e.actionIndex == 0) 1 else 0
      lastX = e.getX(stays); lastY = e.getY(stays)
      return true
    }

    val stylus = e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
    val eraser = e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
    // Fingers pan when drawing is off; a stylus or eraser tip always draws or erases.
    if (!drawing && !stylus && !eraser || multi) {
      // During a pinch onScale sets x and y itself, so adding move deltas here would pan twice.
      if (e.actionMasked == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress) {
        x += e.x - lastX; y += e.y - lastY
      }
    } else {
      // Batched historical samples so fast strokes stay smooth; capped per event.
      val pt = point(e.x, e.y)
      if (erasing || eraser) {
        // Eraser: a down press or move erases whole strokes under the pen.
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
          // At most 40 batched samples are used per event. Any beyond that are skipped.
          for (i in 0 until min(e.historySize, 40)) {
            val hp = point(e.getHistoricalX(i), e.getHistoricalY(i)); eraseAt(hp[0], hp[1])
          }
          eraseAt(pt[0], pt[1])
        }
      } else when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Past 300 marks a new stroke is refused. current stays null, so the following moves add
          // nothing.
          if (marks.size >= 300) return true
          val path = Path()
          path.moveTo(pt[0], pt[1])
          path.lineTo(pt[0] + 0.1f, pt[1] + 0.1f) // so a single tap still draws a dot
          current = Mark(path, color, stroke); marks.add(current!!)
        }
        MotionEvent.ACTION_MOVE -> {
          for (i in 0 until min(e.historySize, 40)) {
            val hp = point(e.getHistoricalX(i), e.getHistoricalY(i))
            current?.path?.lineTo(hp[0], hp[1])
          }
          current?.path?.lineTo(pt[0], pt[1])
        }
        MotionEvent.ACTION_UP -> finishStroke()
        MotionEvent.ACTION_CANCEL -> finishStroke()
      }
    }
    lastX = e.x
    lastY = e.y
    clampPan()
    invalidate()
    // Return true so the view keeps receiving the gesture.
    return true
  }

  fun undo() {
    // Ends any open stroke first so that it is recorded and becomes the entry this undo removes.
    finishStroke()
    if (history.isNotEmpty()) {
      history.removeAt(history.lastIndex).let { c ->
        if (c.added != null) marks.remove(c.added)
        else c.removed?.let { marks.add(c.index.coerceIn(0, marks.size), it) }
      }
    }
    invalidate()
  }

  // Snap zoom back to fit and re-center the shot.
  fun resetZoom() {
    zoom = 1f
    x = 0f
    y = 0f
    invalidate()
  }

  // Bake the annotations into a copy of the base shot, at the shot's own resolution.
  fun flatten(): Bitmap {
    // Paths are in bitmap coordinates, so they are drawn with no view transform at the bitmap's
    // pixel size.
    val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val c = Canvas(out)
    for (m in marks) {
      paint.color = m.color
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = m.width
      paint.strokeCap = Paint.Cap.ROUND
      paint.strokeJoin = Paint.Join.ROUND
      c.drawPath(m.path, paint)
    }
    return out
  }
}
