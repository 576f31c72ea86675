// Stand-in for the Douyin OpenSDK (not served): only the members this app calls.
// It asks the package manager for the Douyin app and hands the media to it by an Intent.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;

import java.util.ArrayList;

public class DouYinOpenApi {
  public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
  private final Activity activity;

  public DouYinOpenApi(Activity activity) {
    this.activity = activity;
  }

  public boolean isAppInstalled() {
    try {
      activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public boolean isAppSupportShareToPublish() {
    return isAppInstalled();
  }

  /** Sends the image or video paths to Douyin; true if an activity there took them. */
  public boolean share(Share.Request request) {
    if (request == null || request.mMediaContent == null) return false;
    Object media = request.mMediaContent.mMediaObject;
    ArrayList<String> paths;
    String type;
    if (media instanceof ImageObject) {
      paths = ((ImageObject) media).mImagePaths;
      type = "image/*";
    } else if (media instanceof VideoObject) {
      paths = ((VideoObject) media).mVideoPaths;
      type = "video/*";
    } else {
      return false;
    }
    if (paths == null || paths.isEmpty()) return false;
    ArrayList<Uri> uris = new ArrayList<>();
    for (String path : paths) uris.add(Uri.parse(path));
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(DOUYIN_PACKAGE).setType(type);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    intent.putExtra("state", request.mState);
    intent.setClipData(ClipData.newRawUri("media", uris.get(0)));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }
}
