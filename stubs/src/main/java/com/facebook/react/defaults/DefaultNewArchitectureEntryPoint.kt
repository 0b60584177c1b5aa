// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host framework, not served): the release level
// the app chose and whether Fabric is on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  @JvmStatic val fabricEnabled: Boolean get() = true
}
