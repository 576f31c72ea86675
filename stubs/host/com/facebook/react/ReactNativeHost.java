// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }
}
