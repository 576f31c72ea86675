/*
 * Exposes an overlay controller to JavaScript under the module name PumpIsland. Each bridge call
 * is forwarded to the shared PumpIslandOverlayManager instance, which the constructor obtains and
 * initialises. Session data is pushed with prepareSession, updateState or update. show and hide
 * each call prepareSession before showing or hiding, so the manager holds the values from the
 * latest of these calls. Methods that take a promise resolve it with true right after the manager
 * call returns, apart from hasOverlayPermission, which resolves with the manager's answer.
 */
package com.gizwits;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class PumpIslandModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "PumpIsland";
  private final PumpIslandOverlayManager manager;

  public PumpIslandModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Every module instance gets the same manager from getInstance, and init runs again with this
    // module's context each time a module is constructed.
    manager = PumpIslandOverlayManager.getInstance();
    manager.init(reactContext);
  }

  @ReactMethod
  public void hasOverlayPermission(Promise promise) {
    // Resolves with the manager's boolean as-is. prepareSession below takes no promise, so
    // JavaScript gets no signal when it completes.
    promise.resolve(manager.hasOverlayPermission());
  }

  @ReactMethod
  public void prepareSession(
      String deviceId,
      String legacyDeviceId,
      String deviceName,
      boolean powerStatus,
      boolean startStatus,
      boolean active,
      String connectType,
      String mac,
      String productKey,
      String aepApiUrl,
      String appKey,
      String token,
      int workTimeSec,
      int workMode,
      int levelRaw
  ) {
    manager.prepareSession(
        deviceId,
        legacyDeviceId,
        deviceName,
        powerStatus,
        startStatus,
        active,
        connectType,
        mac,
        productKey,
        aepApiUrl,
        appKey,
        token,
        workTimeSec,
        workMode,
        levelRaw
    );
  }

  @ReactMethod
  public void updateState(ReadableMap state, Promise promise) {
    // The map is passed to the manager unchanged, and the promise resolves true whatever
    // applyState did with it.
    manager.applyState(state);
    promise.resolve(true);
  }

  @ReactMethod
  public void show(String deviceName, boolean powerStatus, String deviceId, Promise promise) {
    // Positional values map onto prepareSession's parameter order. The mac, cloud and token fields
    // are left empty, with work time 0, work mode 1 and level 0.
    manager.prepareSession(deviceId, deviceId, deviceName, powerStatus, false, true, "BLE", "", "", "", "", "", 0, 1, 0);
    manager.showOverlay();
    promise.resolve(true);
  }

  @ReactMethod
  public void update(String deviceName, boolean powerStatus, boolean startStatus, int workTimeSec, int workMode, int levelRaw, Promise promise) {
    // Updates the overlay's displayed values directly without calling prepareSession, so the
    // session's ids and connection fields stay as the last prepareSession call set them.
    manager.updateOverlay(deviceName, powerStatus, startStatus, workTimeSec, workMode, levelRaw);
    promise.resolve(true);
  }

  @ReactMethod
  public void showOverlayNow(Promise promise) {
    manager.showOverlayForced();
    promise.resolve(true);
  }

  @ReactMethod
  public void openOverlaySettings() {
    // The overlay permission screen exists only from API 23, so on older versions this call does
    // nothing. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
    // application context rather than from an activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getReactApplicationContext().getPackageName()));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
    }
  }

  @ReactMethod
  public void hide(Promise promise) {
    // Resets the session before hiding: empty ids, name and cloud fields, all three flags false,
    // "BLE", work time 0, mode 1 and level 0, the same defaults that show uses.
    manager.prepareSession("", "", "", false, false, false, "BLE", "", "", "", "", "", 0, 1, 0);
    manager.hideOverlay();
    promise.resolve(true);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
