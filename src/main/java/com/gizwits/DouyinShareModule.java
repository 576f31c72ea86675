/*
 * A React Native native module that lets JavaScript share a local image or video file to Douyin
 * and ask whether the app is installed. Each publish call first needs a current Activity, creates
 * the shared `douYinOpenApi` field if it is still null, and checks that the app is installed. It
 * then turns the file path into something the other app can read: a FileProvider content URI on
 * Android 7.0 and later, otherwise a copy placed in MediaStore. It wraps that reference in a
 * `Share.Request`, sets publish flags by reflection, and settles the promise from the boolean that
 * `share` returns. Activity results are only logged.
 */
package com.gizwits;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 抖音分享SDK模块
 */
public class DouyinShareModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * JavaScript reaches this module by this name, which `getName` returns.
     */
    private static final String MODULE_NAME = "DouyinShare";
    private static final String TAG = "DouyinShareModule";
    /**
     * `onActivityResult` compares against this code, but only to decide whether to write a log
     * line.
     */
    private static final int REQUEST_CODE_SHARE = 1001;

    // 抖音SDK API
    private DouYinOpenApi douYinOpenApi;
    /**
     * Each publish method sets this after its installed check, but both methods then settle the
     * same promise themselves.
     */
    private Promise sharePromise;

    /**
     * Registering here is what lets `onActivityResult` and `onNewIntent` receive callbacks for the
     * app's activities.
     */
    public DouyinShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    /**
     * 设置发布页相关参数
     */
    private void applyPublishFlags(Object request) {
        // 通过反射设置字段
        setFieldIfExists(request, "shareToPublish", true);
        // The same flag is tried under several field names because `setFieldIfExists` skips any
        // name the request class does not declare.
        setFieldIfExists(request, "mShareToPublish", true);
        setFieldIfExists(request, "mNeedResult", true);
    }

    /**
     * `getDeclaredField` only searches the runtime class itself, not its superclasses, so an
     * inherited field counts as absent. A missing field is ignored silently. Any other failure is
     * caught and logged as a warning, such as access being refused or the Boolean value not
     * fitting the field's type. The request is left as it was in both cases.
     */
    private void setFieldIfExists(Object request, String fieldName, Object value) {
        try {
            Field f = request.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(request, value);
            Log.d(TAG, "set " + fieldName + " via reflection success");
        } catch (NoSuchFieldException e) {
            // 该字段不存在，忽略
        } catch (Throwable t) {
            Log.w(TAG, "setFieldIfExists(" + fieldName + ") failed: " + t.getMessage());
        }
    }

    /**
     * Must return the same name that JavaScript uses to look up this module.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 初始化抖音SDK
     */
    private boolean initDouyinSDK() {
        // Returns true only when there is a current Activity, no exception is thrown, and `create`
        // gives a non-null API. The API it stores is created from the Activity current at that
        // moment and is reused by later calls.
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                Log.e(TAG, "初始化失败: Activity为null");
                return false;
            }

            String clientKey = "YOUR_DOUYIN_CLIENT_KEY";

            // `Math.min` caps the logged prefix at 8 characters and keeps `substring` from
            // throwing when the key is shorter than that.
            Log.d(TAG, "开始初始化抖音SDK, ClientKey: " + clientKey.substring(0, Math.min(8, clientKey.length())) + "...");

            // The global config has to be registered before `create` is called on the next line.
            DouYinOpenApiFactory.init(new DouYinOpenConfig(clientKey));

            // 创建API实例
            douYinOpenApi = DouYinOpenApiFactory.create(activity);

            if (douYinOpenApi != null) {
                Log.d(TAG, "抖音SDK初始化成功");
                return true;
            } else {
                Log.e(TAG, "抖音SDK初始化失败: DouYinOpenApi为null");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "抖音SDK初始化异常: " + e.getMessage(), e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发布图片到抖音
     * 使用 DouYinOpenApi SDK 的 ShareRequest 功能
     */
    @ReactMethod
    public void publishImage(String uri, Promise promise) {
        // The order of the early checks matters: the Activity check comes first because
        // initialisation needs an Activity, and initialisation comes before `isAppInstalled`
        // because that call needs a non-null API.
        Log.d(TAG, "publishImage called with uri: " + uri);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "当前Activity不可用");
            return;
        }

        // 如果SDK未初始化，先初始化
        if (douYinOpenApi == null) {
            Log.d(TAG, "抖音SDK未初始化，开始初始化...");
            // Initialisation is lazy and happens on the first call that finds the field null. If
            // it fails, the promise is rejected and nothing is shared.
            if (!initDouyinSDK()) {
                promise.reject("SDK_NOT_INITIALIZED", "抖音SDK初始化失败，请检查ClientKey配置和网络连接");
                return;
            }
        }

        // 检查抖音APP是否已安装
        if (!douYinOpenApi.isAppInstalled()) {
            promise.reject("APP_NOT_INSTALLED", "请先安装抖音APP");
            return;
        }

        // Every rejection and resolution after this point also settles the promise now stored in
        // `sharePromise`.
        this.sharePromise = promise;

        try {
            String filePath = uri;
            if (uri.startsWith("file://")) {
                filePath = Uri.decode(uri.substring(7));
            }

            File imageFile = new File(filePath);
            if (!imageFile.exists()) {
                promise.reject("FILE_NOT_FOUND", "图片文件不存在: " + filePath);
                return;
            }

            Share.Request request = new Share.Request();
            MediaContent mediaContent = new MediaContent();
            ImageObject imageObject = new ImageObject();

            ArrayList<String> imagePaths = new ArrayList<>();
            boolean usingFileProvider = false;
            // 优先使用 FileProvider 提供 content:// uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider". If `getUriForFile`
                // throws, for example because no provider is configured or the file is outside the
                // provider's paths, the catch below leaves `usingFileProvider` false and the
                // MediaStore fallback runs.
                try {
                    String authority = activity.getPackageName() + ".fileprovider";
                    Uri shareUri = FileProvider.getUriForFile(activity, authority, imageFile);
                    imagePaths.add(shareUri.toString()); // 使用 content://... 字符串形式
                    usingFileProvider = true;
                    // 授予抖音相关包读取权限
                    try {
                        // All three grants share one try block, so if one throws, the grants after
                        // it are skipped. Only a warning is logged, and the FileProvider URI is
                        // still used.
                        activity.grantUriPermission("com.ss.android.ugc.aweme", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.aweme.lite", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.live", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    } catch (Exception ex) {
                        Log.w(TAG, "grantUriPermission for image failed: " + ex.getMessage());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "FileProvider失败，尝试MediaStore: " + e.getMessage());
                }
            }

            // Reached when the SDK level is below 24 or when the FileProvider step threw.
            if (!usingFileProvider) {
                // 回退到 MediaStore：复制文件并使用 media content Uri
                ContentResolver resolver = activity.getContentResolver();
                // Returns null when the copy fails. In that case the raw file path is used at the
                // end of this branch.
                Uri mediaUri = copyImageToMediaStore(resolver, imageFile);
                if (mediaUri != null) {
                    // 公共目录下的物理文件存在时优先使用物理路径
                    File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bololo/" + storedName(resolver, mediaUri, imageFile.getName()));
                    // The expected public path is Pictures/bololo/ plus the name MediaStore
                    // actually stored, which can differ from the original name. The absolute path
                    // is used if that physical file exists; otherwise the content URI string is
                    // used.
                    if (externalFile.exists()) {
                        imagePaths.add(externalFile.getAbsolutePath());
                    } else {
                        imagePaths.add(mediaUri.toString());
                    }

                    try {
                        // Only read permission is granted on the MediaStore URI. As with the
                        // FileProvider grants, a failure is logged and sharing goes on.
                        activity.grantUriPermission("com.ss.android.ugc.aweme", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.aweme.lite", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.live", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ex) {
                        Log.w(TAG, "grantUriPermission (media) for image failed: " + ex.getMessage());
                    }
                } else {
                    // Last resort: the SDK receives the plain filesystem path.
                    imagePaths.add(filePath);
                }
            }

            // Every branch above adds exactly one entry, so the request always carries a single
            // image.
            imageObject.mImagePaths = imagePaths;
            mediaContent.mMediaObject = imageObject;
            request.mMediaContent = mediaContent;

            // The state tag joins a fixed prefix with the current time in milliseconds, so calls
            // made in different milliseconds get different tags.
            request.mState = "publish_image_" + System.currentTimeMillis();

            // 调用统一的私有方法来设置发布页相关参数
            applyPublishFlags(request);

            // 记录抖音是否支持直接到发布页
            if (douYinOpenApi.isAppSupportShareToPublish()) {
                // This check only affects the log. The same request, with the same flags, is sent
                // either way.
                Log.d(TAG, "抖音支持直接到发布页");
            } else {
                Log.d(TAG, "抖音不支持直接到发布页，将进入编辑页");
            }

            // A true result means the SDK launched the share, not that the user posted. The
            // promise then resolves with a map of `success` true and a message.
            boolean result = douYinOpenApi.share(request);
            if (result) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "已调起抖音发布");
                promise.resolve(resultMap);
            } else {
                promise.reject("PUBLISH_FAILED", "调起抖音失败，请确保已安装抖音APP");
            }

        } catch (Exception e) {
            // Exceptions thrown while building or sending the request end up here as
            // `PUBLISH_ERROR`. Rejections already issued above, such as `FILE_NOT_FOUND`, return
            // before reaching this point.
            Log.e(TAG, "发布失败: " + e.getMessage(), e);
            promise.reject("PUBLISH_ERROR", "发布时出现错误: " + e.getMessage());
        }
    }

    /**
     * 发布视频到抖音
     * 使用 DouYinOpenApi SDK 的 ShareRequest 功能
     */
    @ReactMethod
    public void publishVideo(String uri, Promise promise) {
        // Follows the same steps as `publishImage`, with a `VideoObject`, the Movies directory and
        // the video MediaStore table.
        Log.d(TAG, "publishVideo called with uri: " + uri);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "当前Activity不可用");
            return;
        }

        // 如果SDK未初始化，先初始化
        if (douYinOpenApi == null) {
            Log.d(TAG, "抖音SDK未初始化，开始初始化...");
            if (!initDouyinSDK()) {
                promise.reject("SDK_NOT_INITIALIZED", "抖音SDK初始化失败，请检查ClientKey配置和网络连接");
                return;
            }
        }

        // 检查抖音APP是否已安装
        if (!douYinOpenApi.isAppInstalled()) {
            promise.reject("APP_NOT_INSTALLED", "请先安装抖音APP");
            return;
        }

        this.sharePromise = promise;

        try {
            String filePath = uri;
            if (uri.startsWith("file://")) {
                filePath = Uri.decode(uri.substring(7));
            }

            File videoFile = new File(filePath);
            if (!videoFile.exists()) {
                promise.reject("FILE_NOT_FOUND", "视频文件不存在: " + filePath);
                return;
            }

            Share.Request request = new Share.Request();
            MediaContent mediaContent = new MediaContent();
            VideoObject videoObject = new VideoObject();

            // 优先使用 FileProvider 的 content:// Uri，失败时使用 MediaStore 中的 content uri
            ArrayList<String> videoPaths = new ArrayList<>();
            boolean usingFileProvider = false;
            // On SDK levels below 24 this step is skipped and the MediaStore copy below is always
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    String authority = activity.getPackageName() + ".fileprovider";
                    Uri shareUri = FileProvider.getUriForFile(activity, authority, videoFile);
                    videoPaths.add(shareUri.toString());
                    usingFileProvider = true;
                    try {
                        activity.grantUriPermission("com.ss.android.ugc.aweme", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.aweme.lite", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.live", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    } catch (Exception ex) {
                        Log.w(TAG, "grantUriPermission for video failed: " + ex.getMessage());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "FileProvider失败，尝试MediaStore: " + e.getMessage());
                }
            }

            if (!usingFileProvider) {
                ContentResolver resolver = activity.getContentResolver();
                Uri mediaUri = copyVideoToMediaStore(resolver, videoFile);
                if (mediaUri != null) {
                    // The physical file is looked for under Movies/bololo using the stored display
                    // name. If it is absent, the MediaStore content URI string is passed instead.
                    File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "bololo/" + storedName(resolver, mediaUri, videoFile.getName()));
                    if (externalFile.exists()) {
                        videoPaths.add(externalFile.getAbsolutePath());
                    } else {
                        videoPaths.add(mediaUri.toString());
                    }

                    try {
                        activity.grantUriPermission("com.ss.android.ugc.aweme", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.aweme.lite", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.grantUriPermission("com.ss.android.ugc.live", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ex) {
                        Log.w(TAG, "grantUriPermission (media) for video failed: " + ex.getMessage());
                    }
                } else {
                    videoPaths.add(filePath);
                }
            }

            // As with images, exactly one path or URI is set on the request.
            videoObject.mVideoPaths = videoPaths;
            mediaContent.mMediaObject = videoObject;
            request.mMediaContent = mediaContent;

            request.mState = "publish_video_" + System.currentTimeMillis();

            // 调用统一的私有方法来设置发布页相关参数
            applyPublishFlags(request);

            // 记录抖音是否支持直接到发布页
            if (douYinOpenApi.isAppSupportShareToPublish()) {
                Log.d(TAG, "抖音支持直接到发布页");
            } else {
                Log.d(TAG, "抖音不支持直接到发布页，将进入编辑页");
            }

            // The promise settles as soon as `share` returns. Any later activity result is only
            // logged.
            boolean result = douYinOpenApi.share(request);
            if (result) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "已调起抖音发布");
                promise.resolve(resultMap);
            } else {
                promise.reject("PUBLISH_FAILED", "调起抖音失败，请确保已安装抖音APP");
            }

        } catch (Exception e) {
            Log.e(TAG, "发布视频失败: " + e.getMessage(), e);
            promise.reject("PUBLISH_ERROR", "发布视频时出现错误: " + e.getMessage());
        }
    }

    /**
     * 复制图片到 MediaStore
     */
    private Uri copyImageToMediaStore(ContentResolver resolver, File imageFile) {
        // On Android 10 and later, the row is inserted with IS_PENDING 1 under Pictures/bololo,
        // the bytes are written, and IS_PENDING is then set back to 0 so other apps can see the
        // file. On older versions no relative path is given, so MediaStore chooses the location.
        // Any exception returns null.
        try {
            String fileName = imageFile.getName();
            String mimeType = getMimeType(fileName, true);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/bololo");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null from `insert` means no row was created, so the method gives up before opening
            // any stream.
            if (imageUri == null) return null;

            try (InputStream inputStream = new FileInputStream(imageFile);
                 OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                if (outputStream == null) return null;
                // The file is copied in 8 KB chunks until `read` returns -1 at end of file.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }

            // Clearing the pending flag is the step that publishes the finished copy. This is done
            // only after the try-with-resources block has closed both streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(imageUri, updateValues, null, null);
            }

            return imageUri;
        } catch (Exception e) {
            Log.w(TAG, "copyImageToMediaStore failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The name MediaStore stored the copy under: it renames a copy whose name is taken.
     */
    private String storedName(ContentResolver resolver, Uri mediaUri, String fileName) {
        // Reads back the display name of the inserted row. If the cursor is null, empty, or the
        // query throws, the original file name is returned, so the caller always gets a name.
        try (android.database.Cursor cursor = resolver.query(mediaUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "query of the stored name failed: " + e.getMessage());
        }
        return fileName;
    }

    /**
     * 复制视频到 MediaStore
     */
    private Uri copyVideoToMediaStore(ContentResolver resolver, File videoFile) {
        // Mirrors `copyImageToMediaStore`, but uses the Video table, the Movies/bololo relative
        // path and a video MIME fallback.
        try {
            String fileName = videoFile.getName();
            String mimeType = getMimeType(fileName, false);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/bololo");
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }

            Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (videoUri == null) return null;

            try (InputStream inputStream = new FileInputStream(videoFile);
                 OutputStream outputStream = resolver.openOutputStream(videoUri)) {
                // A null output stream returns null, and the input stream is still closed by
                // try-with-resources.
                if (outputStream == null) return null;
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }

            // As with images, the pending flag is cleared only after both streams are closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(videoUri, updateValues, null, null);
            }

            return videoUri;
        } catch (Exception e) {
            Log.w(TAG, "copyVideoToMediaStore failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 根据文件扩展名获取 MimeType
     */
    private String getMimeType(String fileName, boolean isImage) {
        // The extension is taken after the last dot and lowercased, so "clip.MP4" becomes "mp4"
        // and maps to "video/mp4". For a name with no dot, the extension is empty. Whenever the
        // map returns null or an exception is thrown, the result falls back to "image/jpeg" or
        // "video/mp4" according to `isImage`.
        try {
            String ext = "";
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex >= 0) {
                ext = fileName.substring(dotIndex + 1).toLowerCase();
            }

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = isImage ? "image/jpeg" : "video/mp4";
            }
            return mimeType;
        } catch (Exception e) {
            return isImage ? "image/jpeg" : "video/mp4";
        }
    }

    /**
     * 检查抖音是否安装
     */
    @ReactMethod
    public void isDouyinInstalled(Promise promise) {
        // Never rejects: a failed initialisation or any exception resolves false. The return value
        // of `initDouyinSDK` is ignored because the field is checked again right after.
        try {
            // 确保SDK已初始化
            if (douYinOpenApi == null) {
                Log.d(TAG, "检查抖音安装状态前初始化SDK...");
                initDouyinSDK();
            }

            // Null here means initialisation failed, so the answer is false without asking the
            // SDK.
            if (douYinOpenApi != null) {
                boolean isInstalled = douYinOpenApi.isAppInstalled();
                Log.d(TAG, "抖音安装状态: " + isInstalled);
                promise.resolve(isInstalled);
            } else {
                Log.w(TAG, "SDK初始化失败，返回false");
                promise.resolve(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查抖音安装状态失败: " + e.getMessage(), e);
            promise.resolve(false);
        }
    }

    /**
     * Only a matching request code is logged. No promise is settled here, because both publish
     * methods have already settled theirs.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 此处仅记录
        if (requestCode == REQUEST_CODE_SHARE) {
            Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        }
    }

    /**
     * Left empty, but required by `ActivityEventListener`.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }
}
