// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private CatalystInstance catalystInstance;
  private Object jsEventEmitter;
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  /** The host: the modules and the JS side once they run. */
  public void initializeWithInstance(CatalystInstance instance, Object eventEmitter) {
    catalystInstance = instance;
    jsEventEmitter = eventEmitter;
  }

  /** The host: the activity that is in front. */
  public void setCurrentActivity(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public List<ActivityEventListener> getActivityEventListeners() {
    return activityEventListeners;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsEventEmitter);
  }

  public CatalystInstance getCatalystInstance() {
    return catalystInstance;
  }

  public boolean hasActiveCatalystInstance() {
    return catalystInstance != null;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return catalystInstance == null ? null : catalystInstance.getNativeModule(moduleClass);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }
}
