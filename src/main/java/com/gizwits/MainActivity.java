/*
 * Hosts the React Native "main" component and prepares the app's local files before it renders. On
 * creation it shows the splash screen and lets content draw under a transparent status bar. It
 * then copies bundled assets into the app's private files directory. The flat productConfig asset
 * folder is copied into one subfolder per host name, and the templates asset tree is mirrored
 * recursively under GizwitsTemplates. Both copies run synchronously on the main thread and skip
 * files that already exist, and restart relaunches the app and ends the current process.
 */
package com.gizwits;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import expo.modules.ReactActivityDelegateWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means the superclass restores no saved state, so
    // a recreated activity starts fresh.
    super.onCreate(null);
    /// 启动屏设置
    SplashScreen.show(this,true);
    // API 19 and 20 have no status bar color setter, so on those versions the translucent flag is
    // what lets content show beneath the status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < 21) {
        setWindowFlag(this,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
    }
    //让应用主题内容占用系统状态栏的空间,注意:下面两个参数必须一起使用 stable 牢固的
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lays content out as if the status bar were
        // absent, with insets that stay the same when system bars show or hide.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(visibility);
    }
    //设置状态栏颜色
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // From API 21 the translucent flag is cleared because it would override the color set
        // below; the transparent color then gives the same see-through bar.
        setWindowFlag(this,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    // Config files are copied before templates, and both copies finish before onCreate returns.
    copyAssetsToCustomDirectories();
    copyTemplateToCustomDirectories();


  }

  private void copyTemplateToCustomDirectories() {
    File productTemplateDir = new File(getFilesDir().toString()+"/GizwitsTemplates");
    if (!productTemplateDir.exists()) {
      productTemplateDir.mkdirs();
    }
    copyAssets("templates",productTemplateDir);
  }

  private void copyAssetsToCustomDirectories() {
    AssetManager assets = getAssets();
    // copy productConfig;
    String[] productConfigDirList = {"api.gizwits.com", "usapi.gizwits.com", "euapi.gizwits.com","vendorapp.sdkhost.example","app.vendor3.example","qa-app.vendor3.example"};
    // Every host folder gets the same top-level productConfig files; e.g. productConfig/a.json is
    // written to <filesDir>/productConfig/<host>/a.json for each of the six hosts.
    for (String dir : productConfigDirList) {
      String[] files = null;
      try {
        // The same asset listing is read again for each host; if it fails, that host gets no files
        // and the loop moves on.
        files = assets.list("productConfig");
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (files != null) for (String filename : files) {
        // 创建自定义目录
        File outDir = new File(getFilesDir().toString() + "/productConfig/" + dir);
        File outFile = new File(outDir, filename);
        copyFileWithPath("productConfig/" + filename, outFile);
      }
    }

  }

  private void copyFileWithPath(String inPath, File outFile) {
    AssetManager assets = getAssets();
    // Existing files are never overwritten, so an asset that changes in a later build does not
    // replace a copy already on disk.
    if (outFile.exists()) {
      Log.d("copyFileWithPath","File already exists: " + outFile.getAbsolutePath());
      return;
    }
    try{
      File parentFile = outFile.getParentFile();
      if (!parentFile.exists()) parentFile.mkdirs();
      // Copies in 1024-byte chunks; try-with-resources closes both streams whether or not the copy
      // completes.
      try (InputStream inputStream = assets.open(inPath);
           OutputStream outputStream= new FileOutputStream(outFile)) {
        byte[] buffer= new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, length);//写入到输出流
        }
        outputStream.flush();
      }
    }catch (IOException e) {
      e.printStackTrace();
      // A part copy would be taken as present on every later launch.
      outFile.delete();
    }
  }

  /**
   * Mirrors an asset directory tree into outDir: an entry that lists children is treated as a
   * folder and recursed into, anything else is copied as a file; e.g. templates/x/y.html ends up
   * at outDir/x/y.html, with folders created by copyFileWithPath.
   */
  public void copyAssets(String assetDirectory, File outDir) {
    AssetManager assets = getAssets();
    try {
      String[] files= assets.list(assetDirectory);
      Log.d("Start CopyAssets",files.toString());
      if (files!= null) {
        for (String file : files){
          String inputPath= assetDirectory + File.separator + file;
          String outPath= outDir.getAbsolutePath() + File.separator + file;
          String[] childFiles = assets.list(inputPath);
          if (childFiles.length > 0) {
            copyAssets(inputPath,new File(outPath));
          } else {
            copyFileWithPath(inputPath,new File(outPath));
          }
        }
      }
    }catch (IOException e) {
      // A listing failure abandons the rest of this level but keeps the files already copied.
      e.printStackTrace();
    }

  }

  /**
   * Starts the package's launch activity with CLEAR_TOP, then kills this process so none of the
   * running app's in-memory state carries into the relaunch.
   */
  public void restart() {
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // 添加标志以清除顶层活动，效果类似于重启整个应用
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // 终止当前的进程
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The Expo wrapper forwards activity lifecycle events to Expo modules. Inside it is the
    // standard delegate, whose root view comes from the gesture-handler library so native gestures
    // work in the React view tree.
    return new ReactActivityDelegateWrapper(
          this,
          new ReactActivityDelegate(this, getMainComponentName()) {
            /**
             * 此处修改了RN内置手势功能
             */
            @Override
            protected ReactRootView createRootView() {
              return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
          });
  }

  /**
   * Supplies a plain root view with Fabric switched off, so the legacy renderer draws the UI.
   */
  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      ReactRootView reactRootView = new ReactRootView(getContext());
      reactRootView.setIsFabric(false);
      return reactRootView;
    }
  }

  /**
   * Turns the given window flag bits on or off and reapplies the attributes: on ORs the bits in,
   * off clears them with AND NOT, and every other flag stays unchanged.
   */
  public static void setWindowFlag(ReactActivity activity, int bits, boolean on) {
    Window win = activity.getWindow();
    WindowManager.LayoutParams winParams = win.getAttributes();
    if (on) {
      winParams.flags = winParams.flags | bits;
    } else {
      winParams.flags = winParams.flags & ~bits;
    }
    win.setAttributes(winParams);
  }
}
