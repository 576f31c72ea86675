/*
 * Sends data-point writes to a device through the already registered device-manager native module.
 * Each send method formats a single-key JSON object and passes it to sendDpJson. sendDpJson looks
 * up the module and tries the requested channel; if that fails or times out, it tries the other
 * channel once. sendDpOnce makes one attempt guarded by a 3-second timer on the main looper. An
 * atomic flag lets only the first of the SDK reply and the timer report, so a caller hears one
 * result per call.
 */
package com.gizwits;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.gizwits.reactnativegizwitssdkv5.RNGizDeviceManagerModule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通过现有 RNGizDeviceManager 模块向硬件发 DP（type 失败时在 BLE 与 MQTT 之间重试一次）。
 */
public class PumpIslandCommandHelper {

    private static final String TAG = "PumpIsland";
    /**
     * This limit applies per attempt, so with the fallback a caller may wait about 6 seconds
     * before learning of a failure.
     */
    private static final int SEND_DP_TIMEOUT_MS = 3000;
    /**
     * Timers run on the main looper, so a timeout result is delivered on the main thread, while an
     * SDK result arrives on whatever thread the module calls back on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String GIZ_DEVICE_MODULE = "RNGizDeviceManagerModule";

    public interface SendResultCallback {
        void onResult(boolean success);
    }

    static void sendPowerStatus(
            ReactApplicationContext context,
            String sdkDeviceId,
            boolean powerStatus,
            String sendType,
            SendResultCallback callback) {
        // Booleans print as true or false, e.g. {"power_status":true}.
        String data = "{\"power_status\":" + powerStatus + "}";
        sendDpJson(context, sdkDeviceId, sendType, data, callback);
    }

    static void sendStartStatus(
            ReactApplicationContext context,
            String sdkDeviceId,
            boolean startStatus,
            String sendType,
            SendResultCallback callback) {
        String data = "{\"start_status\":" + startStatus + "}";
        sendDpJson(context, sdkDeviceId, sendType, data, callback);
    }

    /** 写入 level_N。 */
    static void sendLevelRaw(
            ReactApplicationContext context,
            String sdkDeviceId,
            int index,
            int raw,
            String sendType,
            SendResultCallback callback) {
        // The index chooses the key, e.g. index 2 with raw 150 gives {"level_2":150}.
        String key = "level_" + index;
        String data = "{\"" + key + "\":" + raw + "}";
        sendDpJson(context, sdkDeviceId, sendType, data, callback);
    }

    static void sendWorkMode(
            ReactApplicationContext context,
            String sdkDeviceId,
            int idx,
            String sendType,
            SendResultCallback callback) {
        String data = "{\"work_mode\":" + idx + "}";
        sendDpJson(context, sdkDeviceId, sendType, data, callback);
    }

    /**
     * 写入单个 DP 键，值为原始数组。
     */
    static void sendSxhModeRaw(
            ReactApplicationContext context,
            String sdkDeviceId,
            String key,
            int[] raw,
            String sendType,
            SendResultCallback callback) {
        // A missing or empty key or array is answered with false before anything is sent.
        if (key == null || key.isEmpty() || raw == null || raw.length == 0) {
            Log.w(TAG, "sendSxhModeRaw: invalid sxh payload");
            if (callback != null) callback.onResult(false);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The key is written unescaped, so it must not contain quotes or backslashes; key "m" with
        // [1,2,3] gives {"m":[1,2,3]}.
        sb.append('{').append('"').append(key).append('"').append(':').append('[');
        for (int i = 0; i < raw.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(raw[i]);
        }
        sb.append(']').append('}');
        String data = sb.toString();
        sendDpJson(context, sdkDeviceId, sendType, data, callback);
    }

    static void sendDpJson(
            ReactApplicationContext context,
            String sdkDeviceId,
            String sendType,
            String dataJson,
            SendResultCallback callback) {
        Log.e(TAG, "sendDpJson start sdkId=" + sdkDeviceId + " data=" + dataJson + " type=" + sendType);
        // Bad input and a missing module both report false synchronously, without any send.
        if (context == null || sdkDeviceId == null || sdkDeviceId.isEmpty()) {
            Log.w(TAG, "sendDpJson: invalid context or deviceId");
            if (callback != null) callback.onResult(false);
            return;
        }
        // Looked up by its registered bridge name; anything not of the expected module class
        // counts as missing.
        NativeModule mod = context.getCatalystInstance().getNativeModule(GIZ_DEVICE_MODULE);
        if (!(mod instanceof RNGizDeviceManagerModule)) {
            Log.w(TAG, "sendDpJson: module not found");
            if (callback != null) callback.onResult(false);
            return;
        }
        final RNGizDeviceManagerModule module = (RNGizDeviceManagerModule) mod;
        // A null or empty type defaults to BLE. After BLE the fallback is MQTT, and after any
        // other type it is BLE; e.g. "MQTT" falls back to "BLE".
        String primaryType = (sendType != null && sendType.length() > 0) ? sendType : "BLE";
        final String fallbackType = "BLE".equals(primaryType) ? "MQTT" : "BLE";
        sendDpOnce(module, sdkDeviceId, dataJson, primaryType, success -> {
            if (success) {
                if (callback != null) callback.onResult(true);
                return;
            }
            // The fallback's result is final, whether it succeeds or fails; there is no third
            // attempt.
            sendDpOnce(module, sdkDeviceId, dataJson, fallbackType, success2 -> {
                if (callback != null) callback.onResult(success2);
            });
        });
    }

    private static void sendDpOnce(
            RNGizDeviceManagerModule module,
            String sdkDeviceId,
            String dataJson,
            String type,
            SendResultCallback callback) {
        WritableMap params = Arguments.createMap();
        params.putString("id", sdkDeviceId);
        params.putString("type", type);
        params.putString("data", dataJson);
        Log.e(TAG, "sendDpOnce type=" + type + " data=" + dataJson);

        // Shared by the timer and the SDK callback; compareAndSet lets exactly one of them report.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Runnable timeoutRunnable = () -> {
            if (completed.compareAndSet(false, true)) {
                Log.w(TAG, "sendDpOnce TIMEOUT type=" + type);
                if (callback != null) callback.onResult(false);
            }
        };
        MAIN.postDelayed(timeoutRunnable, SEND_DP_TIMEOUT_MS);

        module.sendDp(params, new Callback() {
            @Override
            public void invoke(Object... args) {
                // A reply that arrives after the timeout has already reported false is dropped.
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                MAIN.removeCallbacks(timeoutRunnable);
                boolean ok = false;
                if (args != null && args.length > 0) {
                    // Success is read from a "success" boolean in the second argument when that
                    // argument is a map containing it.
                    ok = args.length > 1 && args[1] instanceof ReadableMap
                            && ((ReadableMap) args[1]).hasKey("success")
                            ? ((ReadableMap) args[1]).getBoolean("success")
                            : false;
                    // Otherwise a null first argument, the error slot, counts as success. E.g.
                    // (null, {success:false}) yields true, while (error, map without success) or
                    // an empty argument list yields false.
                    if (!ok && args[0] == null) {
                        ok = true;
                    }
                }
                Log.e(TAG, "sendDpOnce type=" + type + " success=" + ok);
                if (callback != null) callback.onResult(ok);
            }
        });
    }
}
