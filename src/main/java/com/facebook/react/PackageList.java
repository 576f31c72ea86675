package com.facebook.react;

import com.gizwits.install.AndroidInstallPackage;
import com.gizwits.reactnativegizwitssdkv5.RNGizSDKManagerPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The autolinked packages, as React Native's autolinking generates this class in a build: the
 * app's own native libraries.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new RNGizSDKManagerPackage(),
        new AndroidInstallPackage()
    ));
  }
}
