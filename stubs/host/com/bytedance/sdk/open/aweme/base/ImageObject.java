// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject {
  public ArrayList<String> mImagePaths;
}
