// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** Hands events to the JS side. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
