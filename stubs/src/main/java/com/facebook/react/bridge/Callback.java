// Stand-in for React Native's Callback (host framework, not served).
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
