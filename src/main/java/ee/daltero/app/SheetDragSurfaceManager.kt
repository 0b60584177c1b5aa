/*
 * Exposes the drag surface to JavaScript as DalteroSheetDragSurface, maps the allowUp and
 * allowDown props onto the view, and registers its gesture events under onSheetGesture.
 */
package ee.daltero.app

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class SheetDragSurfaceManager : ViewGroupManager<SheetDragSurface>() {
  override fun getName() = "DalteroSheetDragSurface"
  override fun createViewInstance(context: ThemedReactContext) = SheetDragSurface(context)

  @ReactProp(name = "allowUp", defaultBoolean = true)
  fun setUp(v: SheetDragSurface, value: Boolean) { v.allowUp = value }

  @ReactProp(name = "allowDown", defaultBoolean = true)
  fun setDown(v: SheetDragSurface, value: Boolean) { v.allowDown = value }

  /**
   * This key must equal SheetEvent's event name, topSheetGesture, for the events to reach the
   * onSheetGesture prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mapOf("topSheetGesture" to mapOf("registrationName" to "onSheetGesture"))
}
