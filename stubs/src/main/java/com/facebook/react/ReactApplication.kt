// Stand-in for React Native's ReactApplication (host framework, not served): an application that owns a host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
