// Stand-in for React Native's ReactViewGroup (host framework, not served): the native view of <View>. Its
// children are placed by the layout engine, so it does no layout of its own. As a touch target (pointer events
// "auto") it takes a touch that no child takes, for the JS responder system.
package com.facebook.react.views.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
  public ReactViewGroup(Context context) {
    super(context);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}
}
