// Stand-in for React Native's JavaOnlyArray (host framework, not served): an array that holds real values.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object value : values) out.add(Arguments.unwrap(value));
    return out;
  }

  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
