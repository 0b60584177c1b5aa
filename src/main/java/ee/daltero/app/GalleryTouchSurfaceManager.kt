/*
 * Exposes GalleryTouchSurface to React Native as DalteroGalleryTouchSurface and maps the enabled
 * and zoomEnabled props onto the view. It also exports topGalleryGesture as a direct event, which
 * JavaScript receives through the onGalleryGesture prop.
 */
package ee.daltero.app

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class GalleryTouchSurfaceManager : SimpleViewManager<GalleryTouchSurface>() {
  override fun getName() = "DalteroGalleryTouchSurface"

  override fun createViewInstance(context: ThemedReactContext) = GalleryTouchSurface(context)

  @ReactProp(name = "enabled", defaultBoolean = true)
  fun setEnabled(
    view: GalleryTouchSurface,
    enabled: Boolean,
  ) {
    // A disabled view returns false from onTouchEvent, and a pending hold exits without firing.
    view.isEnabled = enabled
  }

  @ReactProp(name = "zoomEnabled", defaultBoolean = false)
  fun setZoomEnabled(
    view: GalleryTouchSurface,
    enabled: Boolean,
  ) {
    view.zoomEnabled = enabled
  }

  override fun getExportedCustomDirectEventTypeConstants() =
    mapOf("topGalleryGesture" to mapOf("registrationName" to "onGalleryGesture"))
}
