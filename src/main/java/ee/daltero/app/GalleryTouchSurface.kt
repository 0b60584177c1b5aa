/*
 * Turns raw touches on one view into named gesture phases that are sent to JavaScript as React
 * events. Every path ends in emit, which packs the phase, the offsets in dp, the press anchor and
 * the scale factor into one GalleryEvent. The zoomEnabled flag is read on each touch event and
 * picks one of two paths: the long-press drag in onTouchEvent, or the pan, pinch and double-tap
 * handling in onZoomTouch. Only the non-zoom path updates anchorX, so zoom events carry its last
 * value.
 */
package ee.daltero.app

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.NativeGestureUtil

import kotlin.math.hypot

/**
 * Native gesture surface over the gallery's media stage.
 * Without zoom it reports `tap`, and after a long press `begin/move/end/cancel` with the
 * horizontal offset from the press point. With zoom enabled it reports
 * `panBegin/pan/panEnd`, `scaleBegin/scale/scaleEnd` and `zoomReset` on double tap.
 * Offsets are in dp; the horizontal press position is sent along as the anchor.
 */
class GalleryTouchSurface(context: ThemedReactContext) : View(context) {
  private val themedContext = context

  /**
   * Read at the start of every touch event, so a change applies from the next event on.
   */
  var zoomEnabled = false

  private var down = false
  private var active = false
  private var startX = 0f
  private var startY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var anchorX = 0f
  /**
   * Running product of pinch factors since scaleBegin; for example, factors 1.1 then 1.2 are
   * reported as 1.32.
   */
  private var scaleTotal = 1f

  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private val hold =
    Runnable {
      // Does nothing if the finger was lifted, if it travelled past slop (both clear down), or if
      // the view was disabled.
      if (!down || !isEnabled) return@Runnable
      active = true
      // Once the drag has begun, this stops ancestors such as scroll containers from taking over
      // the touch stream.
      parent?.requestDisallowInterceptTouchEvent(true)
      performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      emit("begin")
    }

  private val density get() = resources.displayMetrics.density

  /**
   * Quick scale is off, so a double tap reaches tapDetector as zoomReset instead of starting a
   * one-finger zoom.
   */
  private val scaleDetector =
    ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        scaleTotal = 1f
        emit("scaleBegin")
        return true
      }

      override fun onScale(detector: ScaleGestureDetector): Boolean {
        scaleTotal *= detector.scaleFactor
        emit("scale", factor = scaleTotal)
        return true
      }

      override fun onScaleEnd(detector: ScaleGestureDetector) {
        emit("scaleEnd")
      }
    }).apply { isQuickScaleEnabled = false }

  private val tapDetector =
    GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      // Claiming ACTION_DOWN lets the detector follow the sequence, so it can recognise the second
      // tap.
      override fun onDown(event: MotionEvent): Boolean = true

      override fun onDoubleTap(event: MotionEvent): Boolean {
        emit("zoomReset")
        return true
      }
    })

  private fun emit(
    phase: String,
    dx: Float = 0f,
    dy: Float = 0f,
    factor: Float = 1f,
  ) {
    // If there is no dispatcher for this view's tag, the event is dropped.
    UIManagerHelper.getEventDispatcherForReactTag(themedContext, id)
      ?.dispatchEvent(
        GalleryEvent(
          UIManagerHelper.getSurfaceId(this), id, phase, dx, anchorX, dy, factor,
        ),
      )
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!isEnabled) return false
    if (zoomEnabled) return onZoomTouch(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        down = true
        active = false
        startX = event.rawX
        startY = event.rawY
        // The anchor is the press position within the view, converted to dp.
        anchorX = event.x / density
        postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
      }

      MotionEvent.ACTION_MOVE -> {
        // Travel is measured in raw screen pixels against the touch slop; once the long press is
        // active, movement no longer cancels.
        if (!active && hypot(event.rawX - startX, event.rawY - startY) > slop) {
          down = false
          removeCallbacks(hold) // Travel cancels the long press.
        }
        // The offset is taken from the press point; for example, 50 px right at density 2.5 gives
        // dx 20.
        if (active) emit("move", dx = (event.rawX - startX) / density)
      }

      MotionEvent.ACTION_UP -> {
        removeCallbacks(hold)
        if (active) {
          emit("end", dx = (event.rawX - startX) / density)
        } else if (down) {
          emit("tap")
        }
        down = false
        active = false
        parent?.requestDisallowInterceptTouchEvent(false)
        super.performClick()
      }

      // A second finger aborts the gesture, the same as a system cancel.
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancel()
    }
    return true
  }

  // Pan, pinch-zoom and double-tap handling used while zoom is enabled.
  private fun onZoomTouch(event: MotionEvent): Boolean {
    scaleDetector.onTouchEvent(event)
    tapDetector.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        lastX = event.x
        lastY = event.y
        // Tells React Native that a native gesture owns this touch; the matching end call happens
        // on UP or CANCEL.
        NativeGestureUtil.notifyNativeGestureStarted(this, event)
        emit("panBegin")
        parent?.requestDisallowInterceptTouchEvent(true)
      }

      MotionEvent.ACTION_POINTER_UP -> {
        // Continue the pan from the finger that stays down.
        val i = event.actionIndex
        // Uses index 1 when the lifted pointer is index 0, otherwise index 0.
        lastX = event.getX(if (i == 0) 1 else 0)
        lastY = event.getY(if (i == 0) 1 else 0)
        // Sending panBegin again lets the receiver rebase, because pan offsets now start from this
        // finger's position.
        emit("panBegin")
      }

      MotionEvent.ACTION_MOVE -> {
        if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
          // lastX and lastY stay fixed during a pan, so dx and dy are totals since the last
          // panBegin: a press at x 100 px that moves to 160 px at density 2 gives dx 30.
          emit("pan", dx = (event.x - lastX) / density, dy = (event.y - lastY) / density)
        }
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        NativeGestureUtil.notifyNativeGestureEnded(this, event)
        parent?.requestDisallowInterceptTouchEvent(false)
        emit("panEnd")
        // performClick runs only on UP, not on CANCEL.
        if (event.actionMasked == MotionEvent.ACTION_UP) super.performClick()
      }
    }
    return true
  }

  private fun cancel() {
    removeCallbacks(hold)
    // Only an active long press emits cancel; a plain press ends silently.
    if (active) emit("cancel")
    active = false
    down = false
    parent?.requestDisallowInterceptTouchEvent(false)
  }

  override fun onDetachedFromWindow() {
    // Removes any pending hold so it cannot fire after the view leaves the window.
    cancel()
    super.onDetachedFromWindow()
  }
}
