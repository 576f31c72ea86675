// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
// It makes the app's modules once, from getPackages() plus the UI manager, and hands JS events to
// the emitter the JS side sets.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private static DeviceEventManagerModule.RCTDeviceEventEmitter jsSide = (name, data) -> {};
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  /** The JS side: where emitted events go. */
  public static void setJsSide(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    jsSide = emitter;
  }

  public Application getApplication() {
    return application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  /** The context holding every package's modules, each initialized once. */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      List<NativeModule> modules = new ArrayList<>();
      modules.add(new UIManagerModule(context));
      for (ReactPackage reactPackage : getPackages()) modules.addAll(reactPackage.createNativeModules(context));
      context.initializeWithInstance(new CatalystInstanceImpl(modules), (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> jsSide.emit(name, data));
      reactContext = context;
      for (NativeModule module : modules) module.initialize();
    }
    return reactContext;
  }
}
