// Stand-in for React Native's Arguments (host framework, not served): makes maps and arrays that hold real values.
package com.facebook.react.bridge;

import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Plain maps become bridge maps; numbers become doubles, as JS holds them. */
  @SuppressWarnings("unchecked")
  static Object wrap(Object value) {
    if (value instanceof Map) return JavaOnlyMap.from((Map<String, ?>) value);
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value;
  }

  static Object unwrap(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }
}
