// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private boolean isFabric;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean isFabric) {
    this.isFabric = isFabric;
  }
}
