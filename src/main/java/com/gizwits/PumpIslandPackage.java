/*
 * React Native package that puts PumpIslandModule on the bridge: createNativeModules returns one
 * module bound to the supplied context, and createViewManagers returns an immutable empty list.
 */
package com.gizwits;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pump island overlay: one module, no view managers.
 */
public class PumpIslandPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Each call makes a new module instance for the context it is given.
    modules.add(new PumpIslandModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
