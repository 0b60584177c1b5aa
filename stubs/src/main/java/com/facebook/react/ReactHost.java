// Stand-in for React Native's ReactHost (host framework, not served): when the activity starts it builds one
// ReactApplicationContext and every package's native modules and view managers, and it hands the activity's
// lifecycle, intents and results to that context.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();
  private ReactApplicationContext reactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Builds the context and every package's modules and view managers, once. */
  public synchronized ReactContext start() {
    if (reactContext != null) return reactContext;
    ReactApplicationContext created = new ReactApplicationContext(context);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(created));
      viewManagers.addAll(reactPackage.createViewManagers(created));
    }
    created.initializeWithModules(modules);
    reactContext = created;
    return created;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public synchronized List<ViewManager<?, ?>> getViewManagers() {
    return new ArrayList<>(viewManagers);
  }

  public void onHostResume(Activity activity) {
    start().onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    ReactContext current = getCurrentReactContext();
    if (current != null && current.getCurrentActivity() == activity) current.onHostDestroy();
  }

  public void onNewIntent(Activity activity, Intent intent) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onNewIntent(activity, intent);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onActivityResult(activity, requestCode, resultCode, data);
  }
}
