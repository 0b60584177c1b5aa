package ee.daltero.app

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

/**
 * Under "DalteroBackGestureExclusion", marks regions where a BackGestureSurface won't start a back
 * gesture.
 */
class BackGestureExclusionManager : ViewGroupManager<BackGestureExclusion>() {
  override fun getName(): String = "DalteroBackGestureExclusion"

  override fun createViewInstance(context: ThemedReactContext): BackGestureExclusion =
    BackGestureExclusion(context)
}
