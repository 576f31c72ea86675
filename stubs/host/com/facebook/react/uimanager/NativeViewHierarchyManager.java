// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

/** The views JS knows, by tag. */
public class NativeViewHierarchyManager {
  private final SparseArray<View> views = new SparseArray<>();

  public void addView(int tag, View view) {
    views.put(tag, view);
  }

  /** Throws for an unknown tag, as React Native does. */
  public View resolveView(int tag) {
    View view = views.get(tag);
    if (view == null) {
      throw new IllegalStateException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}
