package ee.daltero.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * Pen thickness picker: the label and width in [ink] at the start, then a rounded [surface] track
 * with an ink dot as wide as the pen at the chosen step. Progress runs 0..9, the width 1..10.
 */
@SuppressLint("ViewConstructor")
class FeedbackWidth(ctx: Context, private val ink: Int, private val surface: Int, private val en: Boolean) : View(ctx) {
    /** Called with the new width, 1..10, when a touch moves the dot to another step. */
    var onWidth: (Int) -> Unit = {}
    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, ctx.resources.displayMetrics)
    }
    private val box = RectF()
    private val density get() = resources.displayMetrics.density
    private fun s(et: String, english: String) = if (en) english else et
    private val caption get() = s("Pliiatsi paksus", "Pen thickness") + " " + (progress + 1)

    // The track starts after the widest caption, so it does not move as the number changes.
    private val trackStart get() = paddingStart + paint.measureText(s("Pliiatsi paksus", "Pen thickness") + " 10") + 16 * density
    private val trackEnd get() = width - paddingEnd - 12 * density

    /** Sets the step without calling [onWidth]; values outside 0..9 are clamped. */
    fun setProgress(value: Int) {
        progress = value.coerceIn(0, 9)
        describe()
        invalidate()
    }

    private fun describe() {
        contentDescription = s("Pliiatsi paksus, ${progress + 1} pikslit", "Pen thickness, ${progress + 1} pixels")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height / 2f
        paint.color = ink
        val metrics = paint.fontMetrics
        canvas.drawText(caption, paddingStart.toFloat(), cy - (metrics.ascent + metrics.descent) / 2f, paint)
        val start = trackStart
        val end = trackEnd
        if (end <= start) return
        box.set(start - 12 * density, cy - 12 * density, end + 12 * density, cy + 12 * density)
        paint.color = surface
        canvas.drawRoundRect(box, 12 * density, 12 * density, paint)
        // The dot grows from 4 dp at width 1 to 22 dp at width 10.
        paint.color = ink
        canvas.drawCircle(start + (end - start) * progress / 9f, cy, (2 + progress) * density, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val span = trackEnd - trackStart
                if (span <= 0f) return true
                val step = ((event.x - trackStart) / span * 9).roundToInt().coerceIn(0, 9)
                if (step != progress) { setProgress(step); onWidth(step + 1) }
            }
            MotionEvent.ACTION_UP -> { parent?.requestDisallowInterceptTouchEvent(false); performClick() }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }
}
