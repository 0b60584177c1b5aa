/*
 * Builds a React Native event named topGripGesture whose map payload holds the gesture phase and
 * vertical offset dy.
 */
package ee.daltero.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class GripEvent(
  surface: Int,
  tag: Int,
  private val phase: String,
  private val dy: Float
) : Event<GripEvent>(surface, tag) {
  override fun getEventName() = "topGripGesture"
  /**
   * Returning false keeps every queued event instead of merging them.
   */
  override fun canCoalesce() = false
  override fun getEventData(): WritableMap =
    Arguments.createMap().apply {
      putString("phase", phase)
      putDouble("dy", dy.toDouble())
    }
}
