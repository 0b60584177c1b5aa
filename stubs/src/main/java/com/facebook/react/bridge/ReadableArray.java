// Stand-in for React Native's ReadableArray (host framework, not served).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  String getString(int index);

  double getDouble(int index);

  int getInt(int index);

  boolean getBoolean(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
