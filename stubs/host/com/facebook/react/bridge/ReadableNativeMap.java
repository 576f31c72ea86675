// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map of JS values: strings, booleans, numbers (kept as Double), null, arrays and maps. */
public class ReadableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return values.containsKey(name); }

  @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }

  @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

  @Override public String getString(String name) { return (String) values.get(name); }

  @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

  @Override public void putString(String key, String value) { values.put(key, value); }

  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

  @Override public void putInt(String key, int value) { values.put(key, (double) value); }

  @Override public void putDouble(String key, double value) { values.put(key, value); }

  @Override public void putNull(String key) { values.put(key, null); }

  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  /** Nested maps become HashMaps, arrays ArrayLists. */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      result.put(entry.getKey(), toPlain(entry.getValue()));
    }
    return result;
  }

  static Object toPlain(Object value) {
    if (value instanceof ReadableNativeMap) return ((ReadableNativeMap) value).toHashMap();
    if (value instanceof ReadableNativeArray) return ((ReadableNativeArray) value).toArrayList();
    return value;
  }

  @Override public String toString() { return toHashMap().toString(); }
}
