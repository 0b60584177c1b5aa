// Stand-in for React Native's ThemedReactContext (host framework, not served): the context views are made in,
// themed by the activity and bound to the app's ReactApplicationContext.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  public int getSurfaceId() {
    return 1;
  }

  @Override
  public Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  @Override
  public boolean hasActiveReactInstance() {
    return reactApplicationContext.hasActiveReactInstance();
  }

  @Override
  public NativeModule getNativeModule(String name) {
    return reactApplicationContext.getNativeModule(name);
  }
}
