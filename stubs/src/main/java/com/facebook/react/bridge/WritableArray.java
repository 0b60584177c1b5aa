// Stand-in for React Native's WritableArray (host framework, not served).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap value);
}
