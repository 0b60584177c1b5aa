// Stand-in for React Native's ReactContext (host framework, not served): the context that modules share, with
// the current activity, the activity listeners, the UI queue (the main looper) and the JS modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private final Handler uiQueue = new Handler(Looper.getMainLooper());
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private boolean active;

  public ReactContext(Context base) {
    super(base);
  }

  /** Called by the host once it has built the modules. */
  public void initializeWithModules(Iterable<NativeModule> created) {
    for (NativeModule module : created) modules.put(module.getName(), module);
    active = true;
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public Iterable<NativeModule> getNativeModules() {
    return modules.values();
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void runOnUiQueueThread(Runnable runnable) {
    uiQueue.post(runnable);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy() {
    currentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }

  /** Ends the instance: every module is invalidated and JS is gone. */
  public void destroy() {
    active = false;
    for (NativeModule module : modules.values()) module.invalidate();
  }

  /** A JS module's calls go to the JS side: the event name is the first argument, the payload the second. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      JsSide.receive(String.valueOf(args[0]), -1, args.length > 1 ? args[1] : null);
      return null;
    });
    return type.cast(proxy);
  }
}
