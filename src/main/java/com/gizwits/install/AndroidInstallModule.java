/*
 * Exposes to JavaScript, through React Native, a check of whether the app may install packages and
 * a way to open the system settings page where that permission is granted. On Android O and later
 * the check reads PackageManager.canRequestPackageInstalls; earlier versions answer true without
 * checking. Opening the page stores the caller's callback and starts the settings activity for a
 * result. When that activity returns, onActivityResult passes the stored callback to the check, so
 * the caller gets the permission state as it stands after the user leaves the page.
 */
package com.gizwits.install;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AndroidInstallModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    ReactApplicationContext reactContext;

    /**
     * The callback of the open install permission page, answered when that page returns.
     */
    private Callback installPermissionCallback;

    /**
     * 错误：获取 Activity 失败
     */
    private static final String ERR_GET_ACTIVITY_FAIL = "fail to get current activity";

    /**
     * The request code of the install permission page.
     */
    private static final int INSTALL_PERMISSION_REQUEST = 200;

    public AndroidInstallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Without this registration onActivityResult is never called, and a callback stored by
        // openInstallPermissionPage would never be answered.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "AndroidInstallModule";
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_PERMISSION_REQUEST && installPermissionCallback != null) {
            // Clearing the field before answering means the callback is invoked at most once, and
            // later results with the same request code are ignored.
            Callback callback = installPermissionCallback;
            installPermissionCallback = null;
            hasInstallPermission(callback);
        }
    }


    @Override
    public void onNewIntent(Intent intent) {

    }


    /**
     * 检测是否有手机安装应用的权限
     */
    @ReactMethod
    public void hasInstallPermission (Callback callback) {
        // Below API 26 this block is skipped and the method falls through to answer true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Activity activity = getCurrentActivity();
            if (activity == null) {
                // Only the error string is passed, with no boolean.
                callback.invoke(ERR_GET_ACTIVITY_FAIL);
                return;
            }

            boolean isGranted = activity.getPackageManager().canRequestPackageInstalls();
            if (!isGranted) {
                callback.invoke(null, false);
                return;
            }
        }
        callback.invoke(null, true);
    }


    /**
     * 打开应用程序安装权限界面
     */
    @ReactMethod
    public void openInstallPermissionPage(Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                // With no current activity the page is not opened.
                callback.invoke(ERR_GET_ACTIVITY_FAIL);
                return;
            }

            Uri packageURI = Uri.parse("package:" + reactContext.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This is stored before the activity starts so onActivityResult can find it, and a
            // second call before the page returns replaces the first callback.
            installPermissionCallback = callback;
            activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST);
            return;
        }
        // Below API 26 no page is opened and the callback is answered with true at once.
        callback.invoke(null, true);
    }
}
