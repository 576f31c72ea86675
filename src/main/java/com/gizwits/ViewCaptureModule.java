package com.gizwits;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 视图截图 Native Module
 * 
 * 功能：
 * - 使用 Android PixelCopy API 截取指定 View
 * - 支持截取 RN 组件（通过 View tag）
 * - 返回文件路径
 * - 支持 Android 8.0+ (API 26+)，低版本回退到 Canvas 方式
 * 
 * 使用方式：
 * NativeModules.ViewCapture.captureView(viewTag)
 *   .then(imagePath => { ... })
 *   .catch(error => { ... });
 */
public class ViewCaptureModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "ViewCapture";
  private static final String TAG = "ViewCaptureModule";

  public ViewCaptureModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * 截取指定 View
   * 
   * @param viewTag View 的 React Native tag
   * @param promise Promise 回调，resolve(imagePath) 或 reject(error)
   */
  @ReactMethod
  public void captureView(int viewTag, Promise promise) {
    // The result is checked because without UIManagerModule no UI block can be queued to resolve
    // the tag.
    UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
    
    if (uiManager == null) {
      promise.reject("UI_MANAGER_ERROR", "无法获取 UIManagerModule");
      return;
    }

    // addUIBlock defers execute until the UI manager flushes its pending operations on the UI
    // thread, so the lookup sees the hierarchy after the view changes queued before this call.
    uiManager.addUIBlock(new UIBlock() {
      @Override
      public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        try {
          // 通过 tag 解析 View
          View targetView = nativeViewHierarchyManager.resolveView(viewTag);
          
          if (targetView == null) {
            promise.reject("VIEW_NOT_FOUND", "找不到指定的 View");
            return;
          }

          // 获取 Activity
          Activity activity = getCurrentActivity();
          if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "当前 Activity 不可用");
            return;
          }

          // 使用 PixelCopy 截图（Android 8.0+）
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            captureWithPixelCopy(activity, targetView, promise);
          } else {
            // 低版本回退到 Canvas 方式
            captureWithCanvas(targetView, promise);
          }
        } catch (Exception e) {
          Log.e(TAG, "截图失败: " + e.getMessage(), e);
          promise.reject("CAPTURE_ERROR", "截图失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * 使用 PixelCopy API 截图（Android 8.0+），低版本回退到 Canvas 方式
   */
  private void captureWithPixelCopy(Activity activity, View view, Promise promise) {
    // Repeats the caller's API check, so a call on an older version goes straight to the Canvas
    // path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      captureWithCanvas(view, promise);
      return;
    }
    // Created before the try so that both the listener and the catch can quit it. It is started
    // only after the window and size checks pass, so those early rejects leave an unstarted
    // thread.
    HandlerThread handlerThread = new HandlerThread("PixelCopyThread");
    try {
      Window window = activity.getWindow();
      if (window == null) {
        promise.reject("WINDOW_ERROR", "无法获取 Window");
        return;
      }

      // 获取 View 在窗口中的位置和大小
      int[] location = new int[2];
      // Window coordinates match the space PixelCopy.request expects for its source rect. For
      // example, a 200×100 view at (40, 300) gives srcRect (40, 300, 240, 400).
      view.getLocationInWindow(location);
      int width = view.getWidth();
      int height = view.getHeight();

      if (width <= 0 || height <= 0) {
        promise.reject("VIEW_SIZE_ERROR", "View 尺寸无效");
        return;
      }

      // 创建 Bitmap
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      // 创建 Source Rect（View 在窗口中的位置）
      Rect srcRect = new Rect(
        location[0],
        location[1],
        location[0] + width,
        location[1] + height
      );

      // 创建 HandlerThread 用于异步处理
      handlerThread.start();
      // The completion listener is delivered on this background looper, not on the UI thread.
      Handler handler = new Handler(handlerThread.getLooper());

      // 请求 PixelCopy
      PixelCopy.request(
        window,
        srcRect,
        bitmap,
        new PixelCopy.OnPixelCopyFinishedListener() {
          @Override
          public void onPixelCopyFinished(int copyResult) {
            // Quits first because this callback is the thread's only job; quitSafely lets the
            // looper end once the callback returns.
            handlerThread.quitSafely();

            // On success the PNG is written on the copy thread. Any other result code goes to the
            // Canvas fallback.
            if (copyResult == PixelCopy.SUCCESS) {
              // 保存 Bitmap 到文件
              saveBitmapToFile(bitmap, promise);
            } else {
                // The Canvas fallback is posted back to the UI thread because view.draw and the
                // drawing cache must be used from the thread that owns the view.
                Log.w(TAG, "PixelCopy 失败，回退到 Canvas 方式, copyResult: " + copyResult);
                // 失败时回退到 Canvas 方式
                UiThreadUtil.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    captureWithCanvas(view, promise);
                  }
                });
            }
          }
        },
        handler
      );
    } catch (Exception e) {
      Log.e(TAG, "PixelCopy 截图失败: " + e.getMessage(), e);
      // This catch runs on the UI thread, inside the UI block, so the Canvas fallback can be
      // called directly here.
      handlerThread.quitSafely();
      // 失败时回退到 Canvas 方式
      captureWithCanvas(view, promise);
    }
  }

  /**
   * 使用 Canvas 方式截图（Android 8.0 以下版本，或 PixelCopy 失败时的回退方案）
   */
  private void captureWithCanvas(View view, Promise promise) {
    try {
      int width = view.getWidth();
      int height = view.getHeight();

      if (width <= 0 || height <= 0) {
        promise.reject("VIEW_SIZE_ERROR", "View 尺寸无效");
        return;
      }

      // 创建 Bitmap
      boolean cacheEnabled = view.isDrawingCacheEnabled();
      // The earlier cache flag is saved first so it can be restored after the capture.
      // buildDrawingCache(true) requests an auto-scaled cache.
      view.setDrawingCacheEnabled(true);
      view.buildDrawingCache(true);
      // Can return null when the cache cannot be built. In that case the view is drawn into a
      // fresh ARGB_8888 bitmap of its own size.
      Bitmap bitmap = view.getDrawingCache();

      if (bitmap != null) {
        // 复制 Bitmap（避免影响原始 View）
        bitmap = Bitmap.createBitmap(bitmap);
      } else {
        // 如果 DrawingCache 不可用，使用 Canvas 绘制
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
      }

      // 恢复
      if (!cacheEnabled) {
        // The flag is switched back off only when it was off before the capture, which leaves a
        // caller's own cache setting untouched.
        view.setDrawingCacheEnabled(false);
      }
      // Frees the cache bitmap. The capture uses the copy made above, so it is unaffected.
      view.destroyDrawingCache();

      // 保存 Bitmap 到文件
      saveBitmapToFile(bitmap, promise);
    } catch (Exception e) {
      Log.e(TAG, "Canvas 截图失败: " + e.getMessage(), e);
      promise.reject("CAPTURE_ERROR", "Canvas 截图失败: " + e.getMessage());
    }
  }

  /**
   * 将 Bitmap 保存到文件
   */
  private void saveBitmapToFile(Bitmap bitmap, Promise promise) {
    // Starts as null so the finally block can tell whether the stream was ever opened.
    FileOutputStream outputStream = null;
    try {
      // 使用应用缓存目录
      File cacheDir = getReactApplicationContext().getCacheDir();

      // 创建输出文件
      File outputFile = new File(cacheDir, "view_capture_" + System.currentTimeMillis() + ".png");
      // The name comes from the millisecond clock, so two captures in the same millisecond get the
      // same path and the later write replaces the earlier file.
      outputStream = new FileOutputStream(outputFile);

      // 压缩并保存 Bitmap
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      outputStream.flush();

      String filePath = outputFile.getAbsolutePath();
      Log.d(TAG, "截图保存成功: " + filePath);

      promise.resolve("file://" + filePath);
    } catch (IOException e) {
      Log.e(TAG, "保存截图失败: " + e.getMessage(), e);
      promise.reject("SAVE_ERROR", "保存截图失败: " + e.getMessage());
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          // 忽略关闭错误
        }
      }
      // Recycled whether the save succeeded or failed. Each bitmap reaching here was created for
      // this capture alone, and nothing uses it after the file is written.
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
  }
}
