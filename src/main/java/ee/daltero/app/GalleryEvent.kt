package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** A gallery surface gesture: phase as GalleryTouchSurface names it, offsets and anchor in dp. */
internal class GalleryEvent(
  surfaceId: Int,
  viewId: Int,
  private val phase: String,
  private val dx: Float,
  private val anchorX: Float,
  private val dy: Float,
  private val factor: Float,
) : Event<GalleryEvent>(surfaceId, viewId) {
  override fun getEventName() = "topGalleryGesture"
  /**
   * Never merged, so taps, begins and ends are not lost among moves.
   */
  override fun canCoalesce() = false
  /**
   * factor is the scale since scaleBegin, 1 outside a pinch.
   */
  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putString("phase", phase)
    putDouble("dx", dx.toDouble())
    putDouble("anchorX", anchorX.toDouble())
    putDouble("dy", dy.toDouble())
    putDouble("factor", factor.toDouble())
  }
}
