// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
  public Object mMediaObject;
}
