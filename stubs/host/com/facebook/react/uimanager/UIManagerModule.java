// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Runs each UI block on the main looper against the known views. */
public class UIManagerModule extends ReactContextBaseJavaModule {
  private final NativeViewHierarchyManager viewHierarchyManager = new NativeViewHierarchyManager();

  public UIManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public NativeViewHierarchyManager getViewHierarchyManager() {
    return viewHierarchyManager;
  }

  public void addUIBlock(UIBlock block) {
    new Handler(Looper.getMainLooper()).post(() -> block.execute(viewHierarchyManager));
  }
}
