/*
 * Draws a six-dot drag handle and reports vertical drags to React Native as grip events with the
 * phases begin, move, end and cancel. A touch-down records the raw screen Y. Later moves send the
 * distance from it in density-independent units, so the offset stays right even while the view
 * itself moves.
 */
package ee.daltero.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper

class ChecklistGrip(private val reactContext: ThemedReactContext) : View(reactContext) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private var active = false
    private var startY = 0f
    private val density get() = resources.displayMetrics.density

    fun setInk(color: Int) { ink.color = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Two columns of three dots
        for (x in -1..1 step 2) for (y in -1..1) {
            // Dots sit 2.5 dp left and right of centre, 5 dp apart vertically, with a 1.7 dp
            // radius.
            canvas.drawCircle(width / 2f + x * 2.5f * density, height / 2f + y * 5f * density, 1.7f * density, ink)
        }
    }

    private fun emit(phase: String, offset: Float = 0f) {
        UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)?.dispatchEvent(
            GripEvent(UIManagerHelper.getSurfaceId(this), id, phase, offset)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps parents such as scroll views from taking over the gesture.
                active = true; startY = event.rawY; parent?.requestDisallowInterceptTouchEvent(true); emit("begin")
            }
            // Example: at density 3, a 90 px drag downwards sends 30.
            MotionEvent.ACTION_MOVE -> if (active) emit("move", (event.rawY - startY) / density)
            MotionEvent.ACTION_UP -> {
                if (active) emit("end", (event.rawY - startY) / density)
                // Calls the base performClick so that the override below does not send a second
                // end.
                active = false; parent?.requestDisallowInterceptTouchEvent(false); super.performClick()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                if (active) emit("cancel"); active = false; parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun performClick(): Boolean { emit("end"); return super.performClick() }
}
