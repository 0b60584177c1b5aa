// Stand-in for React Native's ReactNativeApplicationEntryPoint (host framework, not served): the native
// libraries it loads on a device are not here, so loading is only recorded.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic var loaded = false
    private set

  @JvmStatic fun loadReactNative(context: Context) {
    loaded = true
  }
}
