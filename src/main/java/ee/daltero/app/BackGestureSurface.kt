/*
 * Detects a rightward swipe from the left edge over its React children and streams its progress to
 * JavaScript. onInterceptTouchEvent watches each touch from ACTION_DOWN, marks it eligible only
 * when enabled, near the edge and outside any exclusion view, and takes over the stream once the
 * finger moves clearly right. onTouchEvent then reports move, end or cancel, and finish resets the
 * shared flags and velocity tracker. Offsets are measured in screen pixels from the down point and
 * sent in dp.
 */
package ee.daltero.app

import android.graphics.Rect
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.abs

class BackGestureSurface(private val context: ThemedReactContext) : ReactViewGroup(context) {
  /**
   * Movement under this many pixels is not treated as a direction, so a tap never starts or
   * rejects a gesture.
   */
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  var gestureEnabled = false
  private var eligible = false
  /**
   * eligible means the touch may still become a gesture; active means this view has taken it over.
   */
  private var active = false
  private var sx = 0f
  private var sy = 0f
  private var velocity: VelocityTracker? = null

  private fun dp(value: Int): Float = value * resources.displayMetrics.density

  // True when the touch point lies inside a visible BackGestureExclusion in this view's subtree.
  private fun blocked(view: View, x: Int, y: Int): Boolean {
    val visible = Rect()
    // Global visible rects are in screen coordinates, matching the rawX and rawY passed in, and
    // hidden views never block.
    if (!view.getGlobalVisibleRect(visible) || !visible.contains(x, y)) return false
    if (view is BackGestureExclusion) return true
    if (view is ViewGroup) {
      for (index in view.childCount - 1 downTo 0) {
        if (blocked(view.getChildAt(index), x, y)) return true
      }
    }
    return false
  }

  override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    // While a touch is still eligible, children cannot stop this view from intercepting it.
    super.requestDisallowInterceptTouchEvent(if (eligible) false else disallowIntercept)
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        active = false
        sx = event.rawX
        sy = event.rawY
        // Only touches starting within 40dp of the left edge can begin a back gesture.
        eligible = gestureEnabled && event.x in 0f..dp(40) && !blocked(this, event.rawX.toInt(), event.rawY.toInt())
        velocity?.recycle()
        // A tracker exists only for eligible touches, and any previous one is recycled first so
        // none leaks.
        velocity = if (eligible) VelocityTracker.obtain().also { it.addMovement(event) } else null
      }
      MotionEvent.ACTION_MOVE -> {
        velocity?.addMovement(event)
        val horizontal = event.rawX - sx
        val vertical = event.rawY - sy
        // A mostly vertical move past the slop gives the touch up for good for this gesture.
        if (eligible && abs(vertical) > slop && abs(vertical) > abs(horizontal)) {
          eligible = false
          velocity?.recycle()
          velocity = null
        }
        // Moving left past the slop also ends eligibility, since only rightward swipes count.
        if (eligible && horizontal < -slop) {
          eligible = false
          velocity?.recycle()
          velocity = null
        }
        // With a slop of 8, dx 12 and dy 6 begins (12 > 9), while dx 12 and dy 9 waits (12 <
        // 13.5).
        if (eligible && horizontal > slop && horizontal > abs(vertical) * 1.5f) {
          active = true
          NativeGestureUtil.notifyNativeGestureStarted(this, event)
          // The begin event already includes the distance moved, converted from pixels to dp.
          emit("begin", horizontal / resources.displayMetrics.density, vertical / resources.displayMetrics.density)
          return true
        }
      }
      // A second finger ends the gesture.
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN -> {
        eligible = false
        velocity?.recycle()
        velocity = null
      }
    }
    // Returning true steals the rest of the touch from the children and routes it to onTouchEvent.
    return active
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Touches not taken over fall through to the normal view handling.
    if (!active) return super.onTouchEvent(event)
    velocity?.addMovement(event)
    val dx = (event.rawX - sx) / resources.displayMetrics.density
    val dy = (event.rawY - sy) / resources.displayMetrics.density
    when (event.actionMasked) {
      MotionEvent.ACTION_MOVE -> emit("move", dx, dy)
      MotionEvent.ACTION_UP -> {
        velocity?.computeCurrentVelocity(1000)
        // Velocity is in pixels per second, so at density 2, 2000 px/s becomes 1000 dp/s and is
        // sent as 1 dp per millisecond.
        emit("end", dx, dy, (velocity?.xVelocity ?: 0f) / resources.displayMetrics.density / 1000f)
        finish(event)
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
        emit("cancel", dx, dy)
        finish(event)
      }
    }
    return true
  }

  private fun finish(event: MotionEvent) {
    active = false
    eligible = false
    velocity?.recycle()
    velocity = null
    NativeGestureUtil.notifyNativeGestureEnded(this, event)
  }

  private fun emit(phase: String, dx: Float, dy: Float, velocity: Float = 0f) {
    // Events go to the dispatcher found for this view's React tag; if none is found, nothing is
    // sent.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, id)
    dispatcher?.dispatchEvent(BackGestureEvent(UIManagerHelper.getSurfaceId(this), id, phase, dx, dy, velocity))
  }

  override fun onDetachedFromWindow() {
    velocity?.recycle()
    velocity = null
    active = false
    eligible = false
    super.onDetachedFromWindow()
  }
}
