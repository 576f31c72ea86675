// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
  private static DouYinOpenConfig config;

  public static boolean init(DouYinOpenConfig openConfig) {
    config = openConfig;
    return config != null && config.clientKey != null && !config.clientKey.isEmpty();
  }

  /** Null until init has been given a client key. */
  public static DouYinOpenApi create(Activity activity) {
    return config == null || activity == null ? null : new DouYinOpenApi(activity);
  }
}
