/*
 * Exposes BackGestureSurface to React as DalteroBackGestureSurface, with the enabled prop
 * switching gesture detection and native topBackGesture events delivered to the onBackGesture
 * prop.
 */
package ee.daltero.app

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class BackGestureSurfaceManager : ViewGroupManager<BackGestureSurface>() {
  override fun getName(): String = "DalteroBackGestureSurface"

  override fun createViewInstance(context: ThemedReactContext): BackGestureSurface =
    BackGestureSurface(context)

  @ReactProp(name = "enabled", defaultBoolean = false)
  fun setEnabled(view: BackGestureSurface, enabled: Boolean) {
    view.gestureEnabled = enabled
  }

  /**
   * Maps the native event name to the prop that receives it.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf("topBackGesture" to mapOf("registrationName" to "onBackGesture"))
}
