/*
 * Carries one drag update from the surface to JavaScript as a map of phase, dy and vy.
 */
package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** Gesture lifecycle of a sheet: phase is begin/move/end/cancel, positions in dp. */
internal class SheetEvent(
  surfaceId: Int, viewId: Int,
  private val phase: String, private val dy: Float, private val vy: Float
) : Event<SheetEvent>(surfaceId, viewId) {
  override fun getEventName() = "topSheetGesture"
  /**
   * Events are not coalesced, so every move and the final end or cancel each reach JavaScript.
   */
  override fun canCoalesce() = false
  /**
   * vy is zero except on end, where it is in dp per millisecond.
   */
  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putString("phase", phase); putDouble("dy", dy.toDouble()); putDouble("vy", vy.toDouble())
  }
}
