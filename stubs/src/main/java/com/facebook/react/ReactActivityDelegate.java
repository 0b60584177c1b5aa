// Stand-in for React Native's ReactActivityDelegate (host framework, not served): starts the application's
// React host with the activity and hands it the activity's lifecycle, intents and results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate() {
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }

  public void onNewIntent(Intent intent) {
    getReactHost().onNewIntent(activity, intent);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(activity, requestCode, resultCode, data);
  }
}
