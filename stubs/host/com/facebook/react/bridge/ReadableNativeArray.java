// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array of JS values, numbers kept as Double. */
public class ReadableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }

  @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }

  @Override public void pushString(String value) { values.add(value); }

  @Override public void pushBoolean(boolean value) { values.add(value); }

  @Override public void pushInt(int value) { values.add((double) value); }

  @Override public void pushDouble(double value) { values.add(value); }

  @Override public void pushNull() { values.add(null); }

  @Override public void pushArray(ReadableArray value) { values.add(value); }

  @Override public void pushMap(ReadableMap value) { values.add(value); }

  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : values) result.add(ReadableNativeMap.toPlain(value));
    return result;
  }

  @Override public String toString() { return toArrayList().toString(); }
}
