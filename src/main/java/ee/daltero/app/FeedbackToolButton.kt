package ee.daltero.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View

/**
 * One annotation tool: a rounded [surface] tile with the tool's word in [ink]; selected, the
 * colours swap. The word is the content description the composer gives the button, so it is in the
 * composer's language.
 */
@SuppressLint("ViewConstructor")
class FeedbackToolButton(
    ctx: Context,
    /** Position in the composer's tool row: 0 Draw, 1 Move, 2 Erase stroke, 3 Undo, 4 Fit. */
    val index: Int,
    private val ink: Int,
    private val surface: Int,
) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val box = RectF()
    private val density get() = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        box.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = if (isSelected) ink else surface
        canvas.drawRoundRect(box, 12 * density, 12 * density, paint)
        val word = contentDescription?.toString().orEmpty()
        if (word.isEmpty()) return
        paint.color = if (isSelected) surface else ink
        val room = width - 8 * density
        // 13 sp, shrunk down to 9 sp until the word fits. A word still too wide at 9 sp breaks
        // at its first space onto two lines, sized to the longer line.
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)
        val space = word.indexOf(' ')
        paint.textSize = 9 * sp
        val lines = if (paint.measureText(word) <= room || space < 0) listOf(word) else listOf(word.substring(0, space), word.substring(space + 1))
        paint.textSize = 13 * sp
        while (paint.textSize > 9 * sp && lines.any { paint.measureText(it) > room }) paint.textSize -= sp / 2
        val metrics = paint.fontMetrics
        val line = metrics.descent - metrics.ascent
        var y = height / 2f - line * lines.size / 2f - metrics.ascent
        lines.forEach { canvas.drawText(it, width / 2f, y, paint); y += line }
    }
}
