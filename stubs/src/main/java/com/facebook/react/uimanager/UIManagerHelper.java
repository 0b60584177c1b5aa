// Stand-in for React Native's UIManagerHelper (host framework, not served): finds the event dispatcher and the
// surface of a view.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
  private static final EventDispatcher dispatcher = new EventDispatcher();

  private UIManagerHelper() {}

  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return context.hasActiveReactInstance() ? dispatcher : null;
  }

  public static int getSurfaceId(View view) {
    return view.getContext() instanceof ThemedReactContext ? ((ThemedReactContext) view.getContext()).getSurfaceId() : -1;
  }
}
