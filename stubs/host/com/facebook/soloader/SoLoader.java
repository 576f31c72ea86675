// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): plain, only the members the project calls.
package com.facebook.soloader;

import android.content.Context;

/** Nothing native is loaded here. */
public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {}
}
