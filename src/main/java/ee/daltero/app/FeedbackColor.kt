package ee.daltero.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * One pen colour swatch: a disc of [value]. A thin [ink] rim keeps white on light paper and black
 * on dark paper visible; selected, the disc sits on a [surface] tile inside an ink ring.
 */
@SuppressLint("ViewConstructor")
class FeedbackColor(ctx: Context, val value: Int, private val ink: Int, private val surface: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density get() = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The outer 5 dp are kept for the selection ring, so the disc does not change size.
        val outer = min(width, height) / 2f - density
        val radius = outer - 5 * density
        if (radius <= 0f) return
        if (isSelected) {
            paint.style = Paint.Style.FILL; paint.color = surface
            canvas.drawCircle(cx, cy, outer, paint)
            paint.style = Paint.Style.STROKE; paint.color = ink; paint.strokeWidth = 2 * density
            canvas.drawCircle(cx, cy, outer - density, paint)
        }
        paint.style = Paint.Style.FILL; paint.color = value
        canvas.drawCircle(cx, cy, radius, paint)
        // The rim is ink at about a third of its opacity.
        paint.style = Paint.Style.STROKE; paint.color = (ink and 0xFFFFFF) or 0x55000000; paint.strokeWidth = density
        canvas.drawCircle(cx, cy, radius, paint)
    }
}
