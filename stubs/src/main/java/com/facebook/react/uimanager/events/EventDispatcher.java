// Stand-in for React Native's EventDispatcher (host framework, not served): hands each view event to the JS side.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JsSide;

public class EventDispatcher {
  public void dispatchEvent(Event<?> event) {
    JsSide.receive(event.getEventName(), event.getViewTag(), event.getEventData());
  }
}
