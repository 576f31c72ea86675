// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;

public class Share {
  public static class Request {
    public MediaContent mMediaContent;
    public String mState;
  }
}
