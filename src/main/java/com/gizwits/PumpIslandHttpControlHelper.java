/*
 * Switches a device's power and reads its status through a cloud REST service, as an HTTP path
 * alongside the SDK-based commands. Both methods check their parameters, then run one blocking
 * request on a new thread. They use a shared client with 12-second connect and read timeouts, and
 * deliver results on that background thread. sendPowerControl always answers when given a
 * callback, with false for missing parameters, non-2xx replies, unexpected bodies or exceptions.
 * fetchDeviceStatus answers only when it finds a work time.
 */
package com.gizwits;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PumpIslandHttpControlHelper {

    private static final String TAG = "PumpIsland";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client serves all calls, so its connection pool is reused across requests.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build();

    interface ResultCallback {
        void onResult(boolean success);
    }

    interface StatusCallback {
        void onResult(int workSumTime, boolean powerStatus);
    }

    static void sendPowerControl(
            String baseUrl,
            String appKey,
            String userToken,
            String productKey,
            String mac,
            boolean power,
            ResultCallback callback) {
        // appKey is not part of this check.
        if (baseUrl == null || baseUrl.isEmpty() || userToken == null || userToken.isEmpty()
                || productKey == null || productKey.isEmpty() || mac == null || mac.isEmpty()) {
            Log.w(TAG, "http control: missing params");
            if (callback != null) callback.onResult(false);
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            try {
                String normalized = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
                String url = normalized + "bololo/app/device/control/" + productKey + "/" + mac;
                JSONObject data = new JSONObject();
                data.put("power_status", power);
                JSONObject body = new JSONObject();
                body.put("appKey", appKey);
                // The data object is sent as a JSON string inside the body, e.g.
                // {"appKey":"...","data":"{\"power_status\":true}","version":"1.0"}.
                body.put("data", data.toString());
                body.put("version", "1.0");

                Request req = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(body.toString(), JSON))
                        .addHeader("Authorization", userToken)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("X-Gizwits-Application-Id", appKey)
                        .addHeader("Version", "1.0")
                        .build();

                Log.d(TAG, "http control POST " + url + " power=" + power);
                Response resp = CLIENT.newCall(req).execute();
                // Reads the whole response body into memory as text.
                String text = resp.body() != null ? resp.body().string() : "";
                Log.d(TAG, "http control resp=" + text);
                if (resp.isSuccessful() && text.length() > 0) {
                    JSONObject root = new JSONObject(text);
                    // Accepts the result either wrapped in a "data" object or at the top level.
                    JSONObject payload = root.has("data") && root.get("data") instanceof JSONObject
                            ? root.getJSONObject("data")
                            : root;
                    // code is taken from the payload, then from the root, and defaults to 0, which
                    // fails the check.
                    int code = payload.optInt("code", root.optInt("code", 0));
                    Object nestedData = payload.opt("data");
                    // Only an explicit false in the nested data fails; a missing or non-boolean
                    // value passes, so {"data":{"code":200,"data":true}} and {"code":200} both
                    // succeed.
                    boolean dataOk = !(nestedData instanceof Boolean) || (Boolean) nestedData;
                    ok = (code == 200) && dataOk;
                }
            } catch (Exception e) {
                Log.e(TAG, "http control error: " + e.getMessage(), e);
            }
            if (callback != null) callback.onResult(ok);
        }).start();
    }

    static void fetchDeviceStatus(
            String baseUrl,
            String appKey,
            String userToken,
            String productKey,
            String mac,
            StatusCallback callback) {
        if (baseUrl == null || baseUrl.isEmpty() || userToken == null || userToken.isEmpty()
                || productKey == null || productKey.isEmpty() || mac == null || mac.isEmpty()) {
            // Unlike sendPowerControl, this path makes no callback, so callers get no signal here.
            Log.w(TAG, "fetch status skip: missing params api=" + (baseUrl != null && !baseUrl.isEmpty()) +
                    " token=" + (userToken != null && !userToken.isEmpty()) +
                    " pk=" + productKey + " mac=" + mac);
            return;
        }
        new Thread(() -> {
            // -1 marks "no result" and is only replaced after a successful, parseable reply.
            int workTimeSec = -1;
            boolean power = false;
            try {
                String normalized = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
                String url = normalized + "bololo/app/device/status/" + productKey + "/" + mac;
                Request req = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", userToken)
                        .addHeader("X-Gizwits-Application-Id", appKey)
                        .addHeader("Version", "1.0")
                        .build();
                Response resp = CLIENT.newCall(req).execute();
                String text = resp.body() != null ? resp.body().string() : "";
                if (resp.isSuccessful() && text.length() > 0) {
                    JSONObject root = new JSONObject(text);
                    JSONObject payload = root.has("data") && root.get("data") instanceof JSONObject
                            ? root.getJSONObject("data")
                            : root;
                    // Unwraps one more "data" level, so both {"data":{...}} and
                    // {"data":{"data":{...}}} reach the status fields.
                    if (payload.has("data") && payload.get("data") instanceof JSONObject) {
                        payload = payload.getJSONObject("data");
                    }
                    // work_sum_time is preferred over work_total_time; e.g.
                    // {"work_total_time":90,"power_status":true} gives (90, true), and a missing
                    // power_status reads as false.
                    workTimeSec = payload.optInt("work_sum_time", payload.optInt("work_total_time", -1));
                    power = payload.optBoolean("power_status", false);
                    Log.e(TAG, "fetch status OK work=" + workTimeSec + " power=" + power);
                }
            } catch (Exception e) {
                Log.w(TAG, "fetch status error: " + e.getMessage());
            }
            // Failed replies, exceptions and replies with neither time field all end here without
            // a callback.
            if (callback != null && workTimeSec >= 0) {
                callback.onResult(workTimeSec, power);
            }
        }).start();
    }
}
