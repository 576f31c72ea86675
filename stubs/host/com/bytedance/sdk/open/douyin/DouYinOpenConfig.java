// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
  public final String clientKey;

  public DouYinOpenConfig(String clientKey) {
    this.clientKey = clientKey;
  }
}
