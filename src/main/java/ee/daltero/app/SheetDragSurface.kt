/*
 * A React Native container that detects a vertical drag over itself and its children and streams
 * it to JavaScript as sheet gesture events. A drag is claimed once movement passes touch slop, is
 * mostly vertical, and goes in a direction allowed by allowUp or allowDown. The claim happens
 * either in onInterceptTouchEvent, taking the touch from children, or in onTouchEvent when no
 * child took it. Both paths measure from the down position and velocity tracker set on
 * ACTION_DOWN. Once active, onTouchEvent emits move, end or cancel in dp, and finish resets state
 * and reports the native gesture as ended.
 */
package ee.daltero.app

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.abs

class SheetDragSurface(private val context: ThemedReactContext) : ReactViewGroup(context) {
  /**
   * The directions a drag may start in, set from the view manager props.
   */
  var allowUp = true
  var allowDown = true
  /**
   * Minimum movement in px before a drag can be claimed.
   */
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private val density get() = resources.displayMetrics.density
  private var active = false
  private var sx = 0f
  private var sy = 0f
  private var velocity: VelocityTracker? = null

  /**
   * While either direction is enabled, children cannot stop this view from intercepting, because
   * their request is passed on as false; it only propagates when both directions are off.
   */
  override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
    val vertical = allowUp || allowDown
    super.requestDisallowInterceptTouchEvent(if (vertical) false else disallow)
  }

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        active = false
        sx = e.rawX
        sy = e.rawY
        velocity?.recycle()
        velocity = VelocityTracker.obtain()
        velocity?.addMovement(e)
      }
      MotionEvent.ACTION_MOVE -> {
        velocity?.addMovement(e)
        val dy = e.rawY - sy
        val dx = e.rawX - sx
        // For example, with a slop of 24 px, dy 30 and dx 20 qualifies (30 > 24 and 30 > 24), but
        // dx 26 does not (30 < 31.2).
        if (abs(dy) > slop && abs(dy) > abs(dx) * 1.2 && ((dy > 0 && allowDown) || (dy < 0 && allowUp))) {
          active = true
          // Tell React Native that a native gesture has taken over the touch.
          NativeGestureUtil.notifyNativeGestureStarted(this, e)
          // dy is converted from px to dp before it is sent.
          emit("begin", dy / density, 0f)
          // Returning true takes over the rest of the gesture: children receive ACTION_CANCEL and
          // later events go to onTouchEvent.
          return true
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        velocity?.recycle()
        velocity = null
      }
    }
    return active
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(e: MotionEvent): Boolean {
    // Reached when no child consumed the touch, so the same claim test is run here.
    if (!active) {
      // No tracker after a cancel or lift: the drag is claimed again only from a new down.
      if (velocity != null && e.actionMasked == MotionEvent.ACTION_MOVE) {
        val dy = e.rawY - sy
        val dx = e.rawX - sx
        if (abs(dy) > slop && abs(dy) > abs(dx) * 1.2 && ((dy > 0 && allowDown) || (dy < 0 && allowUp))) {
          active = true
          NativeGestureUtil.notifyNativeGestureStarted(this, e)
          emit("begin", dy / density, 0f)
        }
      }
      if (!active) {
        velocity?.addMovement(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
          velocity?.recycle()
          velocity = null
        }
        // Returning true keeps this view receiving the gesture, so a later move can still claim
        // the drag.
        return true
      }
    }
    velocity?.addMovement(e)
    // The offset is measured from the down point, not from where the drag was claimed.
    val dy = (e.rawY - sy) / density
    when (e.actionMasked) {
      MotionEvent.ACTION_MOVE -> emit("move", dy, 0f)
      MotionEvent.ACTION_UP -> {
        // This gives velocity per second; dividing by density and by 1000 yields dp per
        // millisecond, so 2000 px/s at density 2 gives 1.0.
        velocity?.computeCurrentVelocity(1000)
        emit("end", dy, (velocity?.yVelocity ?: 0f) / density / 1000f)
        finish(e)
      }
      // A second finger cancels the drag rather than changing it.
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
        emit("cancel", dy, 0f)
        finish(e)
      }
    }
    return true
  }

  private fun finish(e: MotionEvent) {
    active = false
    velocity?.recycle()
    velocity = null
    NativeGestureUtil.notifyNativeGestureEnded(this, e)
  }

  private fun emit(phase: String, dy: Float, vy: Float) {
    // Nothing is sent when no dispatcher is found for this view's id.
    UIManagerHelper.getEventDispatcherForReactTag(context, id)?.dispatchEvent(
      SheetEvent(UIManagerHelper.getSurfaceId(this), id, phase, dy, vy)
    )
  }

  /**
   * Drops the tracker and the drag state so a detach in mid-gesture leaves nothing active; no
   * cancel event is sent.
   */
  override fun onDetachedFromWindow() {
    velocity?.recycle()
    velocity = null
    active = false
    super.onDetachedFromWindow()
  }
}
