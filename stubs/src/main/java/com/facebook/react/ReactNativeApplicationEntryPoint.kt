// Stand-in for React Native's ReactNativeApplicationEntryPoint (host framework, not served): on a device it loads
// React Native's native libraries, which are not here, so there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic fun loadReactNative(context: Context) {}
}
