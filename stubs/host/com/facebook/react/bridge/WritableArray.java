// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushBoolean(boolean value);

  void pushInt(int value);

  void pushDouble(double value);

  void pushNull();

  void pushArray(ReadableArray value);

  void pushMap(ReadableMap value);
}
