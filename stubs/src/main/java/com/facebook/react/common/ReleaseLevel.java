// Stand-in for React Native's ReleaseLevel (host framework, not served).
package com.facebook.react.common;

public enum ReleaseLevel {
  STABLE,
  CANARY,
  EXPERIMENTAL
}
