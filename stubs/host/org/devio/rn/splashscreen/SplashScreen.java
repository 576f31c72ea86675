// Stand-in for react-native-splash-screen: a full-screen dialog with the app's launch_screen layout.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
  private static Dialog dialog;

  public static void show(Activity activity, boolean fullScreen) {
    // Runs on the calling thread; the library uses runOnUiThread.
    int layout = activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName());
    dialog = new Dialog(activity, fullScreen ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar);
    dialog.setContentView(layout);
    dialog.setCancelable(false);
    dialog.show();
  }

  public static Dialog getDialog() {
    return dialog;
  }
}
