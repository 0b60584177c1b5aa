// Stand-in for React Native's NativeGestureUtil (host framework, not served): on a device it tells the React
// root view that a native gesture took over the touch, so JS touches are cancelled. No root view or JS touch
// handling is here, so nothing is cancelled.
package com.facebook.react.uimanager.events;

import android.view.MotionEvent;
import android.view.View;

public final class NativeGestureUtil {
  private NativeGestureUtil() {}

  public static void notifyNativeGestureStarted(View view, MotionEvent event) {}

  public static void notifyNativeGestureEnded(View view, MotionEvent event) {}
}
