// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
// onCreate takes the modules from the application's ReactNativeHost and shows the root view (tag 1).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected Context getContext() {
    return activity;
  }

  public void onCreate() {
    ReactApplicationContext context =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
    context.setCurrentActivity(activity);
    ReactRootView rootView = createRootView();
    activity.setContentView(rootView);
    context.getNativeModule(UIManagerModule.class).getViewHierarchyManager().addView(1, rootView);
  }

  public void onResume() {
    ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext().setCurrentActivity(activity);
  }
}
