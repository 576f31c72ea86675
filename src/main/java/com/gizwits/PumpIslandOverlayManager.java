/*
 * Shows a floating overlay window over other apps while a pump session is active, the device is
 * powered on and the app is in the background. The overlay carries the work time, a level stepper,
 * play/pause and mode buttons, and morphs between a wide island and a narrow edge sidebar. A
 * lazily created singleton is registered once as an activity lifecycle callback: any activity
 * resume hides the overlay, and a pause schedules it to appear 120 ms later. prepareSession,
 * applyState and updateOverlay write device state into fields and post a view refresh to the main
 * thread. Button presses send commands through PumpIslandCommandHelper, and a failed send is
 * reported back to JS as an event. Collapsed state, dock side and sidebar Y are kept in
 * SharedPreferences and reloaded before each new overlay is built.
 */
package com.gizwits;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 微震吸乳器 V50 App 切到后台时的悬浮小岛。
 */
public class PumpIslandOverlayManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "PumpIsland";
    /**
     * Preference file and keys for the collapsed flag, the dock side and the last sidebar Y;
     * loadPersistedState and persistState must use the same names.
     */
    private static final String PREF_NAME = "pump_island_overlay";
    private static final String KEY_COLLAPSED = "collapsed";
    private static final String KEY_DOCK_LEFT = "dock_left";
    private static final String KEY_SIDEBAR_Y = "sidebar_y";
    /**
     * Event names emitted to JS through RCTDeviceEventEmitter, only when a native send reports
     * failure.
     */
    private static final String EVENT_START = "PumpIslandStartPress";
    private static final String EVENT_LEVEL = "PumpIslandLevelPress";
    private static final String EVENT_MODE = "PumpIslandModePress";

    /**
     * Created lazily by getInstance and never reset, so all state below outlives a React context
     * reload.
     */
    private static PumpIslandOverlayManager instance;

    /**
     * Every view change, delayed show and command timeout runs through this main-looper handler,
     * so overlay views are only touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Source of the application context for the window, preferences and the keep-alive service;
     * until init runs it is null and every show, persist and send returns early.
     */
    @Nullable
    private ReactApplicationContext reactContext;
    @Nullable
    private WindowManager windowManager;
    @Nullable
    private View overlayView;
    @Nullable
    private WindowManager.LayoutParams layoutParams;
    @Nullable
    private ValueAnimator morphAnimator;

    /**
     * View references set by bindOverlayViews and nulled by clearOverlayViews, so each is null
     * whenever no overlay is inflated and every user must check.
     */
    private View islandPanel;
    private View sidebarView;
    private TextView timeView;
    private TextView levelTextView;
    private TextView levelMinusBtn;
    private TextView levelPlusBtn;
    private ImageView playIconView;
    private FrameLayout playBtn;
    private FrameLayout modeBtn;
    private ImageView modeIconView;
    private ImageView sidebarChevron;
    private TextView sidebarTimeView;
    private PumpIslandDragLayout dragLayout;

    /**
     * sdkDeviceId is the id passed to every command send; appDeviceId appears only in events to JS
     * and falls back to sdkDeviceId.
     */
    private String sdkDeviceId = "";
    private String appDeviceId = "";
    private String deviceName = "微震吸乳器V50";
    private String mac = "";
    private String productKey = "";
    private String aepApiUrl = "";
    private String appKey = "";
    private String authToken = "";
    /**
     * The sxh branch counts as active when sxhStatus is positive or sxhKey is non-empty; see
     * isSxhActive.
     */
    private int sxhStatus = 0;
    private boolean powerOn = false;
    private boolean startOn = false;
    private int workTimeSeconds = 0;
    private int workMode = 1;
    /**
     * Level in raw units where each displayed level is 100; formatLevelText shows levelRaw / 100.
     */
    private int levelRaw = 0;
    private String sxhKey = "";
    /**
     * Raw sxh parameters; indices 1 and 2 hold the level as a big-endian 16-bit value and index 0
     * a positive mode.
     */
    private int[] sxhModeRaw = new int[0];
    private boolean sessionActive = false;
    private String connectType = "BLE";
    private boolean lifecycleRegistered = false;
    /**
     * Starts true so nothing is shown before the first activity pause.
     */
    private boolean appInForeground = true;
    /**
     * Set while a hide is pending, so repeated hideOverlay calls collapse into one posted detach.
     */
    private boolean isHiding = false;
    /**
     * True while a command send is outstanding; all three button handlers return early while it is
     * set, so only one command runs at a time.
     */
    private boolean commandInProgress = false;

    /**
     * collapsed, dockLeft and savedSidebarY are persisted; savedSidebarY of -1 means no sidebar
     * position has been saved yet.
     */
    private boolean collapsed = false;
    private boolean dockLeft = false;
    /**
     * True while morphAnimator runs; it blocks taps, button presses, drag handling and starting
     * another collapse or expand.
     */
    private boolean animating = false;
    private int savedSidebarY = -1;
    /**
     * Pixel geometry recomputed by refreshDisplayMetrics whenever layout params are built; all
     * clamps and targets read these values.
     */
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;
    private int edgeMargin;
    private int topRestY;
    private int expandedWidth;
    private int sidebarWidth;
    private int sidebarHeight;
    /**
     * Window position captured at drag start; each move adds the finger delta to these rather than
     * to the current position, so rounding does not accumulate.
     */
    private boolean dragging = false;
    private int paramDownX;
    private int paramDownY;

    /**
     * Ease-out cubic Bezier shared by all morph and snap animations.
     */
    private static final PathInterpolator IOS_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    private static final long MORPH_DURATION_MS = 320L;

    /**
     * Held as fields so removeCallbacks can cancel a pending show by identity; a fresh method
     * reference at each call would be a different object and never match.
     */
    private final Runnable showOverlayRunnable = this::showOverlayInternal;
    private final Runnable showOverlayForcedRunnable = this::showOverlayInternalForced;

    /**
     * Synchronized lazy creation, so concurrent first callers still share one manager and one
     * lifecycle registration.
     */
    static synchronized PumpIslandOverlayManager getInstance() {
        if (instance == null) {
            instance = new PumpIslandOverlayManager();
        }
        return instance;
    }

    /**
     * Every call replaces the context and reloads persisted layout state, but lifecycle callbacks
     * are registered only on the first call.
     */
    void init(@NonNull ReactApplicationContext context) {
        // A reload's new context replaces the destroyed one.
        reactContext = context;
        registerLifecycle(context);
        loadPersistedState(context.getApplicationContext());
    }

    /**
     * The guard matters because a second registration would deliver each resume and pause twice.
     */
    private void registerLifecycle(@NonNull ReactApplicationContext context) {
        if (lifecycleRegistered) {
            return;
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        lifecycleRegistered = true;
    }

    /**
     * Null strings become empty, a missing legacy id reuses the sdk id, an empty name or connect
     * type gets its default, a non-positive mode becomes 1, and negative time or level becomes 0.
     * The overlay is not shown here; only existing views are refreshed.
     */
    void prepareSession(@Nullable String deviceId,
            @Nullable String legacyDeviceId,
            @Nullable String deviceNameValue,
            boolean powerStatus,
            boolean startStatus,
            boolean active,
            @Nullable String connectTypeValue,
            @Nullable String macValue,
            @Nullable String productKeyValue,
            @Nullable String aepApiUrlValue,
            @Nullable String appKeyValue,
            @Nullable String tokenValue,
            int workTimeSec,
            int workMode,
            int levelRawValue) {
        sdkDeviceId = deviceId != null ? deviceId : "";
        appDeviceId = legacyDeviceId != null ? legacyDeviceId : sdkDeviceId;
        deviceName = deviceNameValue != null && deviceNameValue.length() > 0
                ? deviceNameValue
                : "微震吸乳器V50";
        mac = macValue != null ? macValue : "";
        productKey = productKeyValue != null ? productKeyValue : "";
        aepApiUrl = aepApiUrlValue != null ? aepApiUrlValue : "";
        appKey = appKeyValue != null ? appKeyValue : "";
        authToken = tokenValue != null ? tokenValue : "";
        powerOn = powerStatus;
        startOn = startStatus;
        workTimeSeconds = Math.max(0, workTimeSec);
        this.workMode = workMode > 0 ? workMode : 1;
        levelRaw = Math.max(0, levelRawValue);
        sessionActive = active;
        connectType = connectTypeValue != null && connectTypeValue.length() > 0
                ? connectTypeValue
                : "BLE";
        // Posting runs the view refresh on the main thread whatever thread the caller is on.
        mainHandler.post(this::updateOverlayUI);
    }

    /**
     * Partial update: only keys present in the map change their fields; a null map is ignored.
     */
    void applyState(@Nullable ReadableMap map) {
        if (map == null) {
            return;
        }
        if (map.hasKey("powerStatus")) {
            powerOn = map.getBoolean("powerStatus");
        }
        if (map.hasKey("startStatus")) {
            startOn = map.getBoolean("startStatus");
        }
        if (map.hasKey("workTimeSeconds")) {
            workTimeSeconds = Math.max(0, map.getInt("workTimeSeconds"));
        }
        if (map.hasKey("workMode")) {
            // A mode below 1 is clamped to 1, matching the default in prepareSession.
            workMode = Math.max(1, map.getInt("workMode"));
        }
        if (map.hasKey("levelRaw")) {
            levelRaw = Math.max(0, map.getInt("levelRaw"));
        }
        if (map.hasKey("sxhKey")) {
            sxhKey = map.getString("sxhKey");
            if (sxhKey == null) {
                sxhKey = "";
            }
        }
        // sxhKey is read before this check, so a zero status in the same map clears a key sent
        // alongside it; sxhModeRaw is read afterwards and can be refilled from the same map.
        if (map.hasKey("sxhStatus")) {
            sxhStatus = map.getInt("sxhStatus");
            if (sxhStatus == 0) {
                sxhKey = "";
                sxhModeRaw = new int[0];
            }
        }
        if (map.hasKey("sxhModeRaw")) {
            ReadableArray arr = map.getArray("sxhModeRaw");
            // A null or empty array leaves the previous raw values in place.
            if (arr != null && arr.size() > 0) {
                sxhModeRaw = new int[arr.size()];
                for (int i = 0; i < arr.size(); i++) {
                    sxhModeRaw[i] = arr.getInt(i);
                }
            }
        }
        // Powering off while the overlay is attached hides it instead of refreshing; hideOverlay
        // does its own thread handling.
        if (!powerOn && overlayView != null && overlayView.getParent() != null) {
            hideOverlay();
            return;
        }
        mainHandler.post(this::updateOverlayUI);
    }

    /**
     * For example 125 seconds gives "02:05"; minutes are not wrapped, so 6000 seconds gives
     * "100:00".
     */
    private String formatWorkTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The sxh check comes first, so an active sxh branch keeps the 1299 cap even in mode 4; only a
     * non-sxh mode 4 caps at 900.
     */
    private int getLevelMax() {
        if (isSxhActive()) {
            return 1299;
        }
        if (workMode == 4) {
            return 900;
        }
        return 1299;
    }

    private boolean isSxhActive() {
        return sxhStatus > 0 || (sxhKey != null && sxhKey.length() > 0);
    }

    /**
     * Cycles 1, 2, 3, then back to 1; any other value is first normalized to 1, so mode 4 yields
     * 2.
     */
    private int nextOverlayWorkMode(int currentMode) {
        currentMode = normalizeOverlayWorkMode(currentMode);
        if (currentMode == 1) {
            return 2;
        }
        if (currentMode == 2) {
            return 3;
        }
        return 1;
    }

    /**
     * Mode switching needs power and no active sxh branch; the button is dimmed otherwise.
     */
    private boolean canSwitchMode() {
        return powerOn && !isSxhActive();
    }

    /**
     * An active sxh branch with a level below 100 disables both level buttons, while play/pause
     * stays usable.
     */
    private boolean isSxhRestMode() {
        return isSxhActive() && levelRaw < 100;
    }

    /**
     * Returns a new array, so callers may write into it without touching the source. Sources
     * shorter than 8 entries are replaced by an 8-entry default holding the mode in slot 0 and
     * zeros.
     */
    @NonNull
    private int[] copySxhModeRaw(@Nullable int[] sourceRaw) {
        if (sourceRaw != null && sourceRaw.length >= 8) {
            int[] copy = new int[sourceRaw.length];
            System.arraycopy(sourceRaw, 0, copy, 0, sourceRaw.length);
            return copy;
        }
        return new int[] {workMode > 0 ? workMode : 1, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Writes the level big-endian into slots 1 and 2, for example 500 gives raw[1] = 1 and raw[2]
     * = 244, and forces slot 0 positive.
     */
    @NonNull
    private int[] updateSxhLevelInRaw(@Nullable int[] sourceRaw, int levelValue) {
        int[] raw = copySxhModeRaw(sourceRaw);
        raw[1] = (levelValue >> 8) & 0xFF;
        raw[2] = levelValue & 0xFF;
        if (raw[0] <= 0) {
            raw[0] = workMode > 0 ? workMode : 1;
        }
        return raw;
    }

    /**
     * Snaps the result down to a multiple of 100. From 550, +100 gives 650 then 600, and -100
     * gives 450 then 400; from 50, -100 gives -50, which floors to -100 and clamps to 0. Any level
     * below 100 plus a positive delta jumps straight to 100. At the top, 1250 + 100 gives 1300,
     * which is capped to 1299.
     */
    private int adjustLevelByDelta(int deltaRaw) {
        int next;
        if (levelRaw < 100 && deltaRaw > 0) {
            next = 100;
        } else {
            next = levelRaw + deltaRaw;
            next = (int) Math.floor(next / 100.0) * 100;
            if (next < 0) next = 0;
            if (next > 0 && next < 100) next = 100;
        }
        return Math.min(next, getLevelMax());
    }

    /**
     * Values outside 100..1299 show "- lv"; otherwise integer division gives the level, so 1299
     * shows "12 lv".
     */
    private String formatLevelText() {
        if (levelRaw < 100 || levelRaw > 1299) {
            return "- lv";
        }
        return (levelRaw / 100) + " lv";
    }

    /**
     * Minus is allowed from 100 upward, which lets level 1 step down to 0.
     */
    private boolean canReduceLevel() {
        if (isSxhRestMode()) {
            return false;
        }
        return powerOn && levelRaw >= 100;
    }

    /**
     * Plus is allowed while the level is below the current cap from getLevelMax.
     */
    private boolean canAddLevel() {
        if (isSxhRestMode()) {
            return false;
        }
        return powerOn && levelRaw < getLevelMax();
    }

    private boolean canToggleStart() {
        // 休息段时仍可 Play/Pause，仅等级按钮禁用
        return powerOn;
    }

    /**
     * Uses the application context's density and falls back to 3 when there is no context yet; for
     * example 12 dp at density 3 gives 36 px.
     */
    private int dp(float value) {
        Context ctx = getOverlayContext();
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density : 3f;
        return Math.round(value * density);
    }

    /**
     * Only fields found in the file change; defaults are expanded, docked right, and no saved Y.
     */
    private void loadPersistedState(@Nullable Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        collapsed = prefs.getBoolean(KEY_COLLAPSED, false);
        dockLeft = prefs.getBoolean(KEY_DOCK_LEFT, false);
        savedSidebarY = prefs.getInt(KEY_SIDEBAR_Y, -1);
    }

    /**
     * While collapsed the live window Y is saved and mirrored into savedSidebarY; otherwise the
     * last known sidebar Y is kept so expanding does not lose it. apply() writes asynchronously.
     */
    private void persistState() {
        Context context = getOverlayContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(KEY_COLLAPSED, collapsed);
        editor.putBoolean(KEY_DOCK_LEFT, dockLeft);
        if (layoutParams != null && collapsed) {
            editor.putInt(KEY_SIDEBAR_Y, layoutParams.y);
            savedSidebarY = layoutParams.y;
        } else if (savedSidebarY >= 0) {
            editor.putInt(KEY_SIDEBAR_Y, savedSidebarY);
        }
        editor.apply();
    }

    /**
     * At density 3 and a 1080 px wide screen this gives edgeMargin 36, expandedWidth 1008,
     * sidebarWidth 108 and sidebarHeight 276.
     */
    private void refreshDisplayMetrics(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        statusBarHeight = getStatusBarHeight(context);
        edgeMargin = dp(12f);
        topRestY = statusBarHeight + dp(8f);
        expandedWidth = screenWidth - edgeMargin * 2;
        sidebarWidth = dp(36f);
        sidebarHeight = dp(92f);
    }

    /**
     * Wires taps, auto-size and drag handling for a freshly inflated overlay. The panel and
     * sidebar are null-checked, but the level, mode and play buttons are used directly, so the
     * layout must contain those ids.
     */
    private void bindOverlayViews(@NonNull View root) {
        dragLayout = root instanceof PumpIslandDragLayout ? (PumpIslandDragLayout) root : null;
        islandPanel = root.findViewById(R.id.pump_island_panel);
        sidebarView = root.findViewById(R.id.pump_island_sidebar);
        timeView = root.findViewById(R.id.pump_island_time);
        levelTextView = root.findViewById(R.id.pump_island_level_text);
        levelMinusBtn = root.findViewById(R.id.pump_island_level_minus);
        levelPlusBtn = root.findViewById(R.id.pump_island_level_plus);
        playBtn = root.findViewById(R.id.pump_island_play_btn);
        playIconView = root.findViewById(R.id.pump_island_play_icon);
        modeBtn = root.findViewById(R.id.pump_island_mode_btn);
        modeIconView = root.findViewById(R.id.pump_island_mode_icon);
        sidebarChevron = root.findViewById(R.id.pump_island_sidebar_chevron);
        sidebarTimeView = root.findViewById(R.id.pump_island_sidebar_time);

        if (islandPanel != null) {
            // A tap on the expanded panel opens the app; taps during a drag or morph are ignored
            // so a drag release does not also open it.
            islandPanel.setOnClickListener(v -> {
                if (!collapsed && !dragging && !animating) {
                    openApp();
                }
            });
        }
        if (sidebarView != null) {
            // The sidebar only reacts while collapsed, and its tap starts the expand morph.
            sidebarView.setOnClickListener(v -> {
                if (collapsed && !dragging && !animating) {
                    animateExpand();
                }
            });
        }

        levelMinusBtn.setOnClickListener(v -> handleLevelPress(-100));
        levelPlusBtn.setOnClickListener(v -> handleLevelPress(100));
        modeBtn.setOnClickListener(v -> handleModePress());
        playBtn.setOnClickListener(v -> handleStartPress());

        // The time text is limited to one line and auto-sizes between 12 and 22 sp to fit the
        // panel.
        if (timeView != null) {
            timeView.setMaxLines(1);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    timeView, 12, 22, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        }

        if (dragLayout != null) {
            dragLayout.setDragCallback(new PumpIslandDragLayout.DragCallback() {
                @Override
                public void onDragStart(float downRawX, float downRawY) {
                    // A drag starting mid-animation is ignored, so dragging stays false and later
                    // moves do nothing.
                    if (animating || layoutParams == null) {
                        return;
                    }
                    dragging = true;
                    paramDownX = layoutParams.x;
                    paramDownY = layoutParams.y;
                    // Any running view animation is cancelled and scale reset, so the edge preview
                    // starts from normal size.
                    if (overlayView != null) {
                        overlayView.animate().cancel();
                        overlayView.setScaleX(1f);
                        overlayView.setScaleY(1f);
                    }
                }

                @Override
                public void onDragMove(float rawX, float rawY, float downRawX, float downRawY) {
                    if (!dragging || animating || layoutParams == null || windowManager == null) {
                        return;
                    }
                    int nextX = paramDownX + Math.round(rawX - downRawX);
                    int nextY = paramDownY + Math.round(rawY - downRawY);
                    // While collapsed the window stays pinned to its dock edge and only Y follows
                    // the finger.
                    if (collapsed) {
                        layoutParams.x = dockLeft ? 0 : screenWidth - sidebarWidth;
                        layoutParams.y = clampSidebarY(nextY);
                    } else {
                        layoutParams.x = clampExpandedX(nextX);
                        layoutParams.y = clampExpandedY(nextY);
                        // While expanded, both axes follow the finger within clamps, and the edge
                        // preview shrinks and fades the island near the screen sides.
                        applyExpandedDragPreview(rawX);
                    }
                    updateViewLayoutSafe();
                }

                @Override
                public void onDragEnd(float rawX, float rawY, float downRawX, float downRawY) {
                    // dragging is cleared on every path, so taps work again after an ignored drag.
                    if (animating || layoutParams == null) {
                        dragging = false;
                        return;
                    }
                    dragging = false;
                    if (collapsed) {
                        handleSidebarDragEnd(rawX, downRawX);
                    } else {
                        handleIslandDragEnd(rawX, downRawX);
                    }
                }
            });
        }
    }

    /**
     * The edge zone is 22% of the width; strength rises linearly from 0 at the zone boundary to 1
     * at the screen edge. On a 1080 px screen the zone is 237.6 px, so rawX 118.8 gives strength
     * 0.5, scale 0.97 and alpha 0.96.
     */
    private void applyExpandedDragPreview(float rawX) {
        if (overlayView == null) {
            return;
        }
        float edge = screenWidth * 0.22f;
        float strength = 0f;
        if (rawX <= edge) {
            strength = 1f - (rawX / edge);
        } else if (rawX >= screenWidth - edge) {
            strength = 1f - ((screenWidth - rawX) / edge);
        }
        strength = Math.max(0f, Math.min(1f, strength));
        float scale = 1f - strength * 0.06f;
        overlayView.setScaleX(scale);
        overlayView.setScaleY(scale);
        overlayView.setAlpha(1f - strength * 0.08f);
    }

    private void clearDragPreview() {
        if (overlayView == null) {
            return;
        }
        overlayView.setScaleX(1f);
        overlayView.setScaleY(1f);
        overlayView.setAlpha(1f);
    }

    /**
     * Decides the result of releasing the expanded island: collapse to one side or snap back to
     * the rest position. The left side is tested first, so it wins when both sides match.
     */
    private void handleIslandDragEnd(float rawX, float downRawX) {
        clearDragPreview();
        float edge = screenWidth * 0.2f;
        float deltaX = rawX - downRawX;
        // A push counts when the finger ends in the outer 20% or the drag covered more than 22% of
        // the width; on 1080 px, releasing at x 200 (below 216) collapses left.
        boolean pushLeft = rawX <= edge || deltaX <= -screenWidth * 0.22f;
        boolean pushRight = rawX >= screenWidth - edge || deltaX >= screenWidth * 0.22f;
        // The edge hits rely on clampExpandedX allowing 35% of the island off screen, so the
        // window can pass 20 dp beyond either edge.
        boolean hitLeftEdge = layoutParams != null && layoutParams.x <= -dp(20f);
        boolean hitRightEdge = layoutParams != null
                && layoutParams.x + layoutParams.width >= screenWidth + dp(20f);
        if (pushLeft || hitLeftEdge) {
            animateCollapse(true);
        } else if (pushRight || hitRightEdge) {
            animateCollapse(false);
        } else {
            animateRestoreExpanded();
        }
    }

    /**
     * Uses hysteresis so a small drag does not flip sides. A left-docked sidebar moves right past
     * 55% of the width or after an 18% rightward drag, and a right-docked one moves left below 45%
     * or after an 18% leftward drag. On 1080 px, a left-docked sidebar released at x 600 (over
     * 594) moves right.
     */
    private void handleSidebarDragEnd(float rawX, float downRawX) {
        float deltaX = rawX - downRawX;
        boolean dockChanged = false;
        if (dockLeft && (rawX > screenWidth * 0.55f || deltaX > screenWidth * 0.18f)) {
            dockLeft = false;
            dockChanged = true;
        } else if (!dockLeft && (rawX < screenWidth * 0.45f || deltaX < -screenWidth * 0.18f)) {
            dockLeft = true;
            dockChanged = true;
        }
        int targetX = dockLeft ? 0 : screenWidth - sidebarWidth;
        // layoutParams is read unchecked; onDragEnd only calls here after checking it is non-null.
        int targetY = clampSidebarY(layoutParams.y);
        updateSidebarChrome();
        // A side change animates and persists through animateWindowTo's end handler; staying on
        // the same side snaps at once and persists here.
        if (dockChanged) {
            animateWindowTo(targetX, targetY, layoutParams.width, true);
        } else {
            layoutParams.x = targetX;
            layoutParams.y = targetY;
            updateViewLayoutSafe();
            persistState();
        }
    }

    /**
     * Lets up to 35% of the island hang off either side. With expandedWidth 1008 on a 1080 px
     * screen, X ranges from -353 to 425, and 425 + 1008 overhangs the right edge by 353.
     */
    private int clampExpandedX(int value) {
        int minX = -Math.round(expandedWidth * 0.35f);
        int maxX = screenWidth - Math.round(expandedWidth * 0.65f);
        return Math.max(minX, Math.min(maxX, value));
    }

    /**
     * The island's top stays between the status bar and 80 dp above the bottom; the max never
     * drops below the min on short screens.
     */
    private int clampExpandedY(int value) {
        int minY = statusBarHeight;
        int maxY = Math.max(statusBarHeight, screenHeight - dp(80f));
        return Math.max(minY, Math.min(maxY, value));
    }

    /**
     * Keeps the sidebar 8 dp below the status bar and its bottom 24 dp above the screen bottom;
     * the max is raised to the min if the screen is too short.
     */
    private int clampSidebarY(int value) {
        int minY = statusBarHeight + dp(8f);
        int maxY = Math.max(minY, screenHeight - sidebarHeight - dp(24f));
        return Math.max(minY, Math.min(maxY, value));
    }

    /**
     * Because expandedWidth is the screen width minus both margins, centering gives edgeMargin
     * itself, for example (1080 - 1008) / 2 = 36.
     */
    private int expandedRestX() {
        int centered = (screenWidth - expandedWidth) / 2;
        return Math.max(edgeMargin, centered);
    }

    /**
     * Shows exactly one of panel and sidebar and resets the alpha and scale that morph animations
     * leave on both.
     */
    private void applyVisualMode(boolean collapsedMode) {
        if (islandPanel != null) {
            islandPanel.setVisibility(collapsedMode ? View.GONE : View.VISIBLE);
            islandPanel.setAlpha(1f);
            islandPanel.setScaleX(1f);
            islandPanel.setScaleY(1f);
        }
        if (sidebarView != null) {
            sidebarView.setVisibility(collapsedMode ? View.VISIBLE : View.GONE);
            sidebarView.setAlpha(1f);
            sidebarView.setScaleX(1f);
            sidebarView.setScaleY(1f);
        }
        updateSidebarChrome();
    }

    private void updateSidebarChrome() {
        if (sidebarChevron != null) {
            // The chevron is mirrored horizontally when docked right, so it points the other way.
            sidebarChevron.setScaleX(dockLeft ? 1f : -1f);
        }
        if (sidebarTimeView != null) {
            sidebarTimeView.setText(formatWorkTime(workTimeSeconds));
        }
    }

    /**
     * Cancelling a running ValueAnimator also delivers its onAnimationEnd, so that listener's
     * final-state writes still run. The flags are also cleared here because a null or finished
     * animator fires no listener.
     */
    private void cancelMorphAnimation() {
        if (morphAnimator != null) {
            morphAnimator.cancel();
            morphAnimator = null;
        }
        animating = false;
        if (dragLayout != null) {
            dragLayout.setDragEnabled(true);
        }
    }

    /**
     * Morphs the expanded island into the sidebar on the given side. collapsed and dockLeft are
     * set before the animation starts, so taps and the chevron already reflect the target state.
     * Both views stay visible during the morph: the sidebar grows from 72% and fades in while the
     * panel shrinks and fades out.
     */
    private void animateCollapse(boolean toLeft) {
        if (overlayView == null || layoutParams == null || windowManager == null || animating) {
            return;
        }
        cancelMorphAnimation();
        animating = true;
        if (dragLayout != null) {
            dragLayout.setDragEnabled(false);
        }
        dockLeft = toLeft;
        collapsed = true;
        updateSidebarChrome();
        if (sidebarView != null) {
            sidebarView.setVisibility(View.VISIBLE);
            sidebarView.setAlpha(0f);
            sidebarView.setScaleX(0.72f);
            sidebarView.setScaleY(0.72f);
        }
        if (islandPanel != null) {
            islandPanel.setVisibility(View.VISIBLE);
            // The pivot sits on the docking side so the panel shrinks toward that edge; Math.max
            // avoids a zero size before the first layout.
            islandPanel.setPivotX(toLeft ? 0f : Math.max(1f, islandPanel.getWidth()));
            islandPanel.setPivotY(Math.max(1f, islandPanel.getHeight()) / 2f);
        }

        final int startX = layoutParams.x;
        final int startY = layoutParams.y;
        // The start width is at least expandedWidth, so the interpolation never starts from a
        // smaller value than the island's width.
        final int startWidth = Math.max(layoutParams.width, expandedWidth);
        final int endX = toLeft ? 0 : screenWidth - sidebarWidth;
        // The sidebar keeps the island's current height on screen, clamped into the sidebar range.
        final int endY = clampSidebarY(startY);
        final int endWidth = sidebarWidth;

        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(MORPH_DURATION_MS);
        morphAnimator.setInterpolator(IOS_INTERPOLATOR);
        morphAnimator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            layoutParams.x = Math.round(startX + (endX - startX) * t);
            layoutParams.y = Math.round(startY + (endY - startY) * t);
            layoutParams.width = Math.round(startWidth + (endWidth - startWidth) * t);
            // The height wraps content during the morph; the fixed sidebarHeight is applied only
            // at the end.
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateViewLayoutSafe();

            if (islandPanel != null) {
                islandPanel.setAlpha(1f - t);
                islandPanel.setScaleX(1f - t * 0.28f);
                islandPanel.setScaleY(1f - t * 0.12f);
            }
            if (sidebarView != null) {
                sidebarView.setAlpha(t);
                sidebarView.setScaleX(0.72f + t * 0.28f);
                sidebarView.setScaleY(0.72f + t * 0.28f);
            }
            if (overlayView != null) {
                overlayView.setAlpha(1f);
            }
        });
        morphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Commits the exact end geometry despite rounding, remembers the sidebar Y,
                // switches to the sidebar-only view, re-enables drag and persists.
                layoutParams.width = endWidth;
                layoutParams.height = sidebarHeight;
                layoutParams.x = endX;
                layoutParams.y = endY;
                savedSidebarY = endY;
                applyVisualMode(true);
                updateViewLayoutSafe();
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
                persistState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
            }
        });
        morphAnimator.start();
    }

    /**
     * Morphs the sidebar back to the full island at the top rest position wherever the sidebar
     * was. The sidebar's Y is stored first so persistState keeps it while expanded and a later
     * collapse can return there.
     */
    private void animateExpand() {
        if (overlayView == null || layoutParams == null || windowManager == null || animating) {
            return;
        }
        cancelMorphAnimation();
        animating = true;
        if (dragLayout != null) {
            dragLayout.setDragEnabled(false);
        }
        collapsed = false;
        if (islandPanel != null) {
            islandPanel.setVisibility(View.VISIBLE);
            islandPanel.setAlpha(0f);
            islandPanel.setScaleX(0.88f);
            islandPanel.setScaleY(0.92f);
            // The pivot is on the docked side so the panel grows out from the edge where the
            // sidebar sat.
            islandPanel.setPivotX(dockLeft ? 0f : Math.max(1f, expandedWidth));
            islandPanel.setPivotY(dp(32f));
        }
        if (sidebarView != null) {
            sidebarView.setVisibility(View.VISIBLE);
            sidebarView.setAlpha(1f);
        }

        final int startX = layoutParams.x;
        final int startY = layoutParams.y;
        final int startWidth = Math.max(layoutParams.width, sidebarWidth);
        final int endX = expandedRestX();
        final int endY = topRestY;
        final int endWidth = expandedWidth;
        savedSidebarY = startY;

        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(MORPH_DURATION_MS);
        morphAnimator.setInterpolator(IOS_INTERPOLATOR);
        morphAnimator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            layoutParams.x = Math.round(startX + (endX - startX) * t);
            layoutParams.y = Math.round(startY + (endY - startY) * t);
            layoutParams.width = Math.round(startWidth + (endWidth - startWidth) * t);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateViewLayoutSafe();

            if (sidebarView != null) {
                sidebarView.setAlpha(1f - t);
                sidebarView.setScaleX(1f - t * 0.2f);
                sidebarView.setScaleY(1f - t * 0.2f);
            }
            if (islandPanel != null) {
                islandPanel.setAlpha(t);
                islandPanel.setScaleX(0.88f + t * 0.12f);
                islandPanel.setScaleY(0.92f + t * 0.08f);
            }
        });
        morphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The height goes back to wrap content and the panel-only view is restored before
                // drag is re-enabled and state saved.
                layoutParams.width = endWidth;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.x = endX;
                layoutParams.y = endY;
                applyVisualMode(false);
                updateViewLayoutSafe();
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
                persistState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
            }
        });
        morphAnimator.start();
    }

    /**
     * Snaps the expanded island back to its centered top rest position without changing collapsed
     * state.
     */
    private void animateRestoreExpanded() {
        if (layoutParams == null) {
            return;
        }
        animateWindowTo(expandedRestX(), topRestY, expandedWidth, false);
    }

    /**
     * Slides the window to a target in 240 ms without touching the view visuals; drag stays
     * disabled until it ends.
     */
    private void animateWindowTo(int endX, int endY, int endWidth, boolean persistIfCollapsed) {
        if (layoutParams == null || windowManager == null) {
            return;
        }
        cancelMorphAnimation();
        animating = true;
        if (dragLayout != null) {
            dragLayout.setDragEnabled(false);
        }
        final int startX = layoutParams.x;
        final int startY = layoutParams.y;
        final int startWidth = layoutParams.width;
        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(240L);
        morphAnimator.setInterpolator(IOS_INTERPOLATOR);
        morphAnimator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            layoutParams.x = Math.round(startX + (endX - startX) * t);
            layoutParams.y = Math.round(startY + (endY - startY) * t);
            layoutParams.width = Math.round(startWidth + (endWidth - startWidth) * t);
            updateViewLayoutSafe();
        });
        morphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutParams.x = endX;
                layoutParams.y = endY;
                layoutParams.width = endWidth;
                updateViewLayoutSafe();
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
                // An expanded snap-back saves nothing unless asked; any move that ends collapsed
                // also records its Y as the sidebar position.
                if (persistIfCollapsed || collapsed) {
                    if (collapsed) {
                        savedSidebarY = endY;
                    }
                    persistState();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                morphAnimator = null;
                if (dragLayout != null) {
                    dragLayout.setDragEnabled(true);
                }
            }
        });
        morphAnimator.start();
    }

    /**
     * Only updates an attached view; any WindowManager exception is logged and swallowed so an
     * animation frame cannot crash the app.
     */
    private void updateViewLayoutSafe() {
        try {
            if (overlayView != null && windowManager != null && overlayView.getParent() != null && layoutParams != null) {
                windowManager.updateViewLayout(overlayView, layoutParams);
            }
        } catch (Exception error) {
            Log.w(TAG, "updateViewLayoutSafe: " + error.getMessage());
        }
    }

    /**
     * Uses the package's launch intent and falls back to MainActivity when there is none. NEW_TASK
     * is required when starting from an application context; REORDER_TO_FRONT and SINGLE_TOP bring
     * an existing activity forward instead of stacking another.
     */
    private void openApp() {
        Context context = getOverlayContext();
        if (context == null) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent(context, MainActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            Log.e(TAG, "openApp from overlay tap");
        } catch (Exception error) {
            Log.e(TAG, "openApp failed: " + error.getMessage(), error);
        }
    }

    /**
     * Drops every view reference so the next show inflates a fresh overlay; it does not remove the
     * view from the window, so callers detach first.
     */
    private void clearOverlayViews() {
        cancelMorphAnimation();
        overlayView = null;
        islandPanel = null;
        sidebarView = null;
        dragLayout = null;
        layoutParams = null;
        timeView = null;
        levelTextView = null;
        levelMinusBtn = null;
        levelPlusBtn = null;
        playBtn = null;
        playIconView = null;
        modeBtn = null;
        modeIconView = null;
        sidebarChevron = null;
        sidebarTimeView = null;
        dragging = false;
    }

    /**
     * Before API 23 the overlay permission is granted at install time, so no runtime check is
     * made.
     */
    private boolean canDrawOverlays(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Reads the platform status bar dimension, giving 0 when the resource cannot be found.
     */
    private int getStatusBarHeight(@NonNull Context context) {
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Metrics are refreshed first so widths and clamps match the current screen. NOT_FOCUSABLE
     * keeps key input with the app underneath, and API 26+ requires TYPE_APPLICATION_OVERLAY.
     */
    @NonNull
    private WindowManager.LayoutParams buildLayoutParams(@NonNull Context context) {
        refreshDisplayMetrics(context);
        int width = collapsed ? sidebarWidth : expandedWidth;
        int height = collapsed ? sidebarHeight : WindowManager.LayoutParams.WRAP_CONTENT;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        if (collapsed) {
            params.x = dockLeft ? 0 : screenWidth - sidebarWidth;
            // Without a saved Y the sidebar starts 72 dp below the island's rest line, then is
            // clamped into range.
            int y = savedSidebarY >= 0 ? savedSidebarY : topRestY + dp(72f);
            params.y = clampSidebarY(y);
        } else {
            params.x = expandedRestX();
            params.y = topRestY;
        }
        return params;
    }

    @Nullable
    private Context getOverlayContext() {
        if (reactContext != null) {
            return reactContext.getApplicationContext();
        }
        return null;
    }

    /**
     * The 120 ms delay lets a quick activity switch inside the app resume before the show runs,
     * since onActivityResumed removes the pending runnable; re-posting replaces any earlier
     * pending show.
     */
    void showOverlay() {
        // App 在前台、会话未激活或未开机时不显示小岛
        if (appInForeground || !sessionActive || !powerOn) {
            return;
        }
        mainHandler.removeCallbacks(showOverlayRunnable);
        mainHandler.postDelayed(showOverlayRunnable, 120L);
    }

    /**
     * 不检查 App 是否在前台，延迟显示小岛。
     */
    void showOverlayForced() {
        // Both pending variants are removed, so only this forced show runs after the delay.
        if (!sessionActive || !powerOn) {
            return;
        }
        mainHandler.removeCallbacks(showOverlayRunnable);
        mainHandler.removeCallbacks(showOverlayForcedRunnable);
        mainHandler.postDelayed(showOverlayForcedRunnable, 120L);
    }

    /**
     * Conditions are checked again because they may change during the 120 ms delay.
     */
    private void showOverlayInternalForced() {
        if (!sessionActive || !powerOn) {
            return;
        }
        showOverlayInternalCore(false);
    }

    /**
     * Re-checks foreground state, because an activity may have resumed after the show was posted.
     */
    private void showOverlayInternal() {
        if (appInForeground || !sessionActive || !powerOn) {
            return;
        }
        showOverlayInternalCore(true);
    }

    /**
     * Starts the keep-alive service, reloads persisted layout and reuses one WindowManager. An
     * already attached overlay is only refreshed, while a detached leftover is cleared before a
     * fresh inflate. Any failure on the way detaches and clears everything, so no half-built
     * overlay stays referenced.
     */
    private void showOverlayInternalCore(boolean requireBackground) {
        if (requireBackground && appInForeground) {
            return;
        }
        if (!sessionActive || !powerOn) {
            return;
        }
        try {
            Context context = getOverlayContext();
            if (context == null || !canDrawOverlays(context)) {
                return;
            }
            PumpIslandKeepAliveService.start(context);
            loadPersistedState(context);
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (overlayView != null && overlayView.getParent() != null) {
                updateOverlayUI();
                return;
            }
            if (overlayView != null) {
                detachOverlaySafe();
            }

            overlayView = LayoutInflater.from(context).inflate(R.layout.pump_island_overlay, null);
            bindOverlayViews(overlayView);
            layoutParams = buildLayoutParams(context);
            applyVisualMode(collapsed);
            // The panel is given the window's expanded width explicitly so its content lays out at
            // the same width as the window.
            if (!collapsed && islandPanel != null) {
                ViewGroup.LayoutParams panelLp = islandPanel.getLayoutParams();
                if (panelLp != null) {
                    panelLp.width = expandedWidth;
                    islandPanel.setLayoutParams(panelLp);
                }
            }
            windowManager.addView(overlayView, layoutParams);
            updateOverlayUI();
            Log.e(TAG, "showOverlay OK work=" + workTimeSeconds + " level=" + levelRaw
                    + " collapsed=" + collapsed);
        } catch (Exception error) {
            Log.e(TAG, "showOverlay failed: " + error.getMessage(), error);
            detachOverlaySafe();
        }
    }

    /**
     * The finally block clears references even when removeView throws, so the next show always
     * builds from scratch.
     */
    private void detachOverlaySafe() {
        try {
            cancelMorphAnimation();
            if (overlayView != null && windowManager != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        } catch (Exception error) {
            Log.w(TAG, "detachOverlaySafe: " + error.getMessage());
        } finally {
            clearOverlayViews();
        }
    }

    /**
     * The keep-alive service stops at once, while removal waits for the main thread. A collapsed
     * sidebar's Y is saved before the view and its params are dropped, and isHiding is cleared in
     * finally so later hides are not blocked.
     */
    void hideOverlay() {
        if (isHiding) {
            return;
        }
        isHiding = true;
        mainHandler.removeCallbacks(showOverlayRunnable);
        mainHandler.removeCallbacks(showOverlayForcedRunnable);
        Context context = getOverlayContext();
        if (context != null) {
            PumpIslandKeepAliveService.stop(context);
        }
        mainHandler.post(() -> {
            try {
                if (collapsed && layoutParams != null) {
                    savedSidebarY = layoutParams.y;
                    persistState();
                }
                detachOverlaySafe();
            } finally {
                isHiding = false;
            }
        });
    }

    /**
     * Reads all state fields into the views and is a no-op when no overlay exists, since every
     * view is null-checked. Enabled state and dimming are computed by the same can* rules the
     * press handlers check.
     */
    private void updateOverlayUI() {
        if (timeView != null) {
            timeView.setText(formatWorkTime(workTimeSeconds));
            timeView.setAlpha(powerOn ? 1f : 0.45f);
            final TextView tv = timeView;
            // Layout is requested again on a later frame so the auto-sized time text is measured
            // against its new value.
            tv.post(() -> tv.requestLayout());
        }
        if (sidebarTimeView != null) {
            sidebarTimeView.setText(formatWorkTime(workTimeSeconds));
        }
        if (levelTextView != null) {
            levelTextView.setText(formatLevelText());
        }
        if (levelMinusBtn != null) {
            levelMinusBtn.setAlpha(canReduceLevel() ? 1f : 0.35f);
            levelMinusBtn.setEnabled(canReduceLevel());
        }
        if (levelPlusBtn != null) {
            levelPlusBtn.setAlpha(canAddLevel() ? 1f : 0.35f);
            levelPlusBtn.setEnabled(canAddLevel());
        }
        if (playIconView != null) {
            playIconView.setImageResource(startOn ? R.drawable.ic_pump_pause : R.drawable.ic_pump_play);
            playIconView.setAlpha(canToggleStart() ? 1f : 0.35f);
        }
        if (playBtn != null) {
            playBtn.setEnabled(canToggleStart());
        }
        if (modeBtn != null) {
            boolean canMode = canSwitchMode();
            modeBtn.setEnabled(canMode);
            modeBtn.setAlpha(canMode ? 1f : 0.35f);
        }
        if (modeIconView != null) {
            modeIconView.setAlpha(canSwitchMode() ? 1f : 0.35f);
        }
    }

    /**
     * Unlike prepareSession, a non-positive mode here keeps the current mode instead of resetting
     * it to 1, and an empty name keeps the old one.
     */
    void updateOverlay(@Nullable String deviceNameValue,
            boolean powerStatus,
            boolean startStatus,
            int workTimeSec,
            int workMode,
            int levelRawValue) {
        if (deviceNameValue != null && deviceNameValue.length() > 0) {
            deviceName = deviceNameValue;
        }
        powerOn = powerStatus;
        startOn = startStatus;
        workTimeSeconds = Math.max(0, workTimeSec);
        this.workMode = workMode > 0 ? workMode : this.workMode;
        levelRaw = Math.max(0, levelRawValue);
        if (!powerOn && overlayView != null && overlayView.getParent() != null) {
            hideOverlay();
            return;
        }
        mainHandler.post(this::updateOverlayUI);
    }

    /**
     * The 8 s timer frees the buttons if a send never calls back; endCommand frees them sooner on
     * a normal result.
     */
    private void beginCommand() {
        commandInProgress = true;
        // An earlier command's timer would release this one early.
        mainHandler.removeCallbacks(commandTimeoutRunnable);
        mainHandler.postDelayed(commandTimeoutRunnable, 8000L);
    }

    private final Runnable commandTimeoutRunnable = () -> {
        if (commandInProgress) {
            commandInProgress = false;
        }
    };

    private void endCommand() {
        commandInProgress = false;
    }

    /**
     * startOn is not changed here; the icon only flips when new state arrives from JS. The result
     * is posted to the main thread before the flag is cleared, and a failed send emits the
     * requested status to JS.
     */
    private void handleStartPress() {
        if (commandInProgress || !canToggleStart() || collapsed || animating) {
            return;
        }
        beginCommand();
        boolean nextStart = !startOn;
        Log.e(TAG, "handleStartPress nextStart=" + nextStart);
        if (reactContext == null) {
            endCommand();
            return;
        }
        PumpIslandCommandHelper.sendStartStatus(
                reactContext,
                sdkDeviceId,
                nextStart,
                connectType,
                success -> mainHandler.post(() -> {
                    if (!success) {
                        emitStartPressToJs(nextStart);
                    }
                    endCommand();
                }));
    }

    /**
     * workMode and the UI change before the send, so the new mode shows at once; a failed send
     * emits nextMode to JS.
     */
    private void handleModePress() {
        if (commandInProgress || !canSwitchMode() || collapsed || animating) {
            return;
        }
        beginCommand();
        int nextMode = nextOverlayWorkMode(workMode);
        Log.e(TAG, "handleModePress current=" + workMode + " next=" + nextMode
                + " sxhStatus=" + sxhStatus);
        workMode = nextMode;
        if (reactContext == null) {
            endCommand();
            return;
        }
        updateOverlayUI();
        PumpIslandCommandHelper.sendWorkMode(
                reactContext,
                sdkDeviceId,
                nextMode,
                connectType,
                success -> mainHandler.post(() -> {
                    if (!success) {
                        emitModePressToJs(nextMode);
                    }
                    endCommand();
                }));
    }

    /**
     * Both direction checks repeat the button rules, so a press that slips past a disabled button
     * still does nothing.
     */
    private void handleLevelPress(int deltaRaw) {
        if (commandInProgress || collapsed || animating) {
            return;
        }
        if (deltaRaw < 0 && !canReduceLevel()) {
            return;
        }
        if (deltaRaw > 0 && !canAddLevel()) {
            return;
        }
        beginCommand();
        int next = adjustLevelByDelta(deltaRaw);
        Log.e(TAG, "handleLevelPress delta=" + deltaRaw + " nextLevel=" + next + " mode=" + workMode
                + " sxhKey=" + sxhKey);
        if (reactContext == null) {
            endCommand();
            return;
        }
        // On the sxh branch the level and raw array are updated locally and refreshed before
        // sending the whole raw array with the new level bytes. The other branch sends mode and
        // level and leaves levelRaw for the next state update.
        if (isSxhActive()) {
            int[] sxhRaw = updateSxhLevelInRaw(sxhModeRaw, next);
            levelRaw = next;
            sxhModeRaw = sxhRaw;
            updateOverlayUI();
            PumpIslandCommandHelper.sendSxhModeRaw(
                    reactContext,
                    sdkDeviceId,
                    sxhKey,
                    sxhRaw,
                    connectType,
                    success -> mainHandler.post(() -> {
                        if (!success) {
                            emitLevelPressToJs(next);
                        }
                        endCommand();
                    }));
            return;
        }
        PumpIslandCommandHelper.sendLevelRaw(
                reactContext,
                sdkDeviceId,
                workMode,
                next,
                connectType,
                success -> mainHandler.post(() -> {
                    if (!success) {
                        emitLevelPressToJs(next);
                    }
                    endCommand();
                }));
    }

    /**
     * Events are dropped when no JS instance is active; emit errors are logged and not rethrown.
     */
    private void emitEvent(@NonNull String eventName, @NonNull WritableMap map) {
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            return;
        }
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, map);
        } catch (Exception error) {
            Log.e(TAG, "emitEvent error: " + error.getMessage(), error);
        }
    }

    /**
     * Each event carries both device ids and fromOverlay = true alongside the requested value.
     */
    private void emitStartPressToJs(boolean newStatus) {
        WritableMap event = Arguments.createMap();
        event.putString("deviceId", appDeviceId);
        event.putString("sdkDeviceId", sdkDeviceId);
        event.putBoolean("startStatus", newStatus);
        event.putBoolean("fromOverlay", true);
        emitEvent(EVENT_START, event);
    }

    private void emitLevelPressToJs(int newLevelRaw) {
        WritableMap event = Arguments.createMap();
        event.putString("deviceId", appDeviceId);
        event.putString("sdkDeviceId", sdkDeviceId);
        event.putInt("workMode", workMode);
        event.putInt("levelRaw", newLevelRaw);
        event.putBoolean("fromOverlay", true);
        emitEvent(EVENT_LEVEL, event);
    }

    private void emitModePressToJs(int newWorkMode) {
        WritableMap event = Arguments.createMap();
        event.putString("deviceId", appDeviceId);
        event.putString("sdkDeviceId", sdkDeviceId);
        event.putInt("workMode", newWorkMode);
        event.putBoolean("fromOverlay", true);
        emitEvent(EVENT_MODE, event);
    }

    /**
     * False until init has supplied a context.
     */
    boolean hasOverlayPermission() {
        Context context = getOverlayContext();
        return context != null && canDrawOverlays(context);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any activity of the app resuming counts as foreground, cancels a pending show and
        // removes the overlay.
        appInForeground = true;
        mainHandler.removeCallbacks(showOverlayRunnable);
        hideOverlay();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Shows only if a session is active and powered; the delayed show is cancelled if another
        // activity resumes first.
        appInForeground = false;
        if (sessionActive && powerOn) {
            showOverlay();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Maps anything outside 1..3 to 1 for the overlay's mode cycle.
     */
    private int normalizeOverlayWorkMode(int currentMode) {
        if (currentMode < 1 || currentMode > 3) {
            return 1;
        }
        return currentMode;
    }

    /**
     * Single-method result callback carrying whether a command succeeded, so it can be written as
     * a lambda.
     */
    interface CommandResultCallback {
        void onResult(boolean success);
    }
}
