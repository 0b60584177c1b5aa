// Stand-in for React Native's ReactApplicationContext (host framework, not served): the one context of the app.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }
}
