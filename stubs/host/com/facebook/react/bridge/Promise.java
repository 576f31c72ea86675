// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
