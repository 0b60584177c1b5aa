// Stand-in for React Native's JavaOnlyArray (host framework, not served): an array that holds real values.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public static JavaOnlyArray from(List<?> source) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (Object value : source) array.values.add(Arguments.wrap(value));
    return array;
  }

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
  @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object value : values) out.add(Arguments.unwrap(value));
    return out;
  }

  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add(value); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushNull() { values.add(null); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }
  @Override public void pushArray(ReadableArray value) { values.add(value); }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
