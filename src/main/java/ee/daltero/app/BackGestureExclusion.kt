/*
 * Excludes two vertical strips at the left and right edges of this view's visible area from system
 * back gestures, on Android 10 and later. The exclusion is recomputed on every pre-draw and after
 * every layout, and cleared on detach. The visible area is clipped by each ScrollView or
 * HorizontalScrollView ancestor, moved into the view's own coordinates and capped at 200dp of
 * height around its centre. The strips are 40dp wide.
 */
package ee.daltero.app

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.max
import kotlin.math.min

class BackGestureExclusion(context: ThemedReactContext) : ReactViewGroup(context) {
  /**
   * Runs before every frame, so scrolling that moves the view updates the strips; returning true
   * lets the draw go ahead.
   */
  private val updateVisibleRegion = ViewTreeObserver.OnPreDrawListener {
    updateExclusion()
    true
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    viewTreeObserver.addOnPreDrawListener(updateVisibleRegion)
  }

  override fun onDetachedFromWindow() {
    if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(updateVisibleRegion)
    // Clears the rects so a detached view leaves no exclusion behind.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) systemGestureExclusionRects = emptyList()
    super.onDetachedFromWindow()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    updateExclusion()
  }

  private fun updateExclusion() {
    // systemGestureExclusionRects exists only from API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val visibleRegion = Rect()
    var shown = isShown && getGlobalVisibleRect(visibleRegion)
    var ancestor = parent as? View
    // Each scroll ancestor clips the region; if an ancestor has no visible rect or no overlap with
    // it, nothing is excluded.
    while (shown && ancestor != null) {
      if (ancestor is ScrollView || ancestor is HorizontalScrollView) {
        val scrollRegion = Rect()
        shown = ancestor.getGlobalVisibleRect(scrollRegion) && visibleRegion.intersect(scrollRegion)
      }
      ancestor = ancestor.parent as? View
    }

    val exclusionAreas = if (shown) {
      val windowLocation = IntArray(2)
      getLocationInWindow(windowLocation)
      // Shifts the region from window coordinates into the view's own coordinates, which the
      // exclusion rects expect.
      visibleRegion.offset(-windowLocation[0], -windowLocation[1])
      // At density 2 the cap is 400px, so a 1000px region centred at y=500 shrinks to 300..700.
      val maximumHeight = (200 * resources.displayMetrics.density).toInt()
      if (visibleRegion.height() > maximumHeight) {
        visibleRegion.top = visibleRegion.centerY() - maximumHeight / 2
        visibleRegion.bottom = visibleRegion.top + maximumHeight
      }

      // If the view is narrower than both strips together, the strips coincide: at 50px wide with
      // an 80px strip, both become 0..50, and distinct keeps just one.
      val gestureArea = (40 * resources.displayMetrics.density).toInt()
      listOf(
        Rect(visibleRegion.left, visibleRegion.top, min(visibleRegion.right, visibleRegion.left + gestureArea), visibleRegion.bottom),
        Rect(max(visibleRegion.left, visibleRegion.right - gestureArea), visibleRegion.top, visibleRegion.right, visibleRegion.bottom)
      ).distinct()
    } else {
      emptyList()
    }

    // Assigning only on change avoids sending the same rects to the system on every frame.
    if (systemGestureExclusionRects != exclusionAreas) systemGestureExclusionRects = exclusionAreas
  }
}
