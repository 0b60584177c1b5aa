// Stand-in for React Native's WritableArray (host framework, not served).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushDouble(double value);

  void pushInt(int value);

  void pushBoolean(boolean value);

  void pushNull();

  void pushMap(ReadableMap value);

  void pushArray(ReadableArray value);
}
