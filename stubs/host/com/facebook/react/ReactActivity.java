// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * This stub forwards only create, resume and activity results; React Native's ReactActivity also
 * forwards pause, destroy, back presses and new intents.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ReactApplicationContext context = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    for (ActivityEventListener listener : context.getActivityEventListeners()) {
      listener.onActivityResult(this, requestCode, resultCode, data);
    }
  }
}
