/*
 * Builds the process-wide React Native host used by the activity, wrapped so Expo modules can hook
 * into it. The host runs without developer support and names "index" as the JavaScript entry
 * module. It collects the autolinked native packages and appends several registered by hand,
 * including the app's own share, capture and pump-island packages. onCreate configures React
 * Native and native library loading before Expo's lifecycle listeners run.
 */
package com.gizwits;

import android.app.Application;
import android.content.res.Configuration;

import cn.jiguang.plugins.core.JCorePackage;
import cn.jiguang.plugins.push.JPushPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.art.ARTPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;
import com.theweflex.react.WeChatPackage;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ReactNativeHostWrapper;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHostWrapper(
    this,
    new ReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        // With developer support off, the dev menu and packager connection are disabled and the
        // bundled JavaScript is loaded.
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
        // Packages that cannot be autolinked yet are added manually here
        packages.add(new WeChatPackage());
        // Manual packages are appended after the autolinked ones.
        packages.add(new JPushPackage());
        packages.add(new ARTPackage());
        packages.add(new SafeAreaContextPackage());
        packages.add(new LinearGradientPackage());
        packages.add(new JCorePackage());
         packages.add(new com.gizwits.DouyinSharePackage());
          packages.add(new com.gizwits.ViewCapturePackage());
        packages.add(new com.gizwits.PumpIslandPackage());
        return packages;
      }

      @Override
      protected String getJSMainModuleName() {
        return "index";
      }
    });

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // TurboModules are switched off before SoLoader and the React host start, so native modules go
    // through the legacy bridge, which PumpIslandCommandHelper relies on when it looks a module up
    // through the catalyst instance.
    ReactFeatureFlags.useTurboModules = false; // 禁用TurboModules
    SoLoader.init(this, /* native exopackage */ false);
    ApplicationLifecycleDispatcher.onApplicationCreate(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Forwards configuration changes, such as rotation or locale, to Expo's listeners after the
    // default handling.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig);
  }
}
