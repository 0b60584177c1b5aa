/*
 * Carries one back-gesture update from a native view to JavaScript as topBackGesture, with the
 * phase name and the offset and velocity values widened to doubles under dx, dy and vx.
 */
package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class BackGestureEvent(
  surfaceId: Int,
  viewId: Int,
  private val phaseName: String,
  private val horizontal: Float,
  private val vertical: Float,
  private val velocity: Float
) : Event<BackGestureEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topBackGesture"

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putString("phase", phaseName)
    putDouble("dx", horizontal.toDouble())
    putDouble("dy", vertical.toDouble())
    putDouble("vx", velocity.toDouble())
  }

  /**
   * Every phase is delivered separately, so a begin or end is never merged into a later move.
   */
  override fun canCoalesce(): Boolean = false
}
