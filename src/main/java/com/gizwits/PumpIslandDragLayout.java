/*
 * A FrameLayout that turns a touch moved past the system touch slop into drag callbacks with raw
 * screen coordinates. onInterceptTouchEvent lets taps reach the children and takes over the
 * gesture only once it becomes a drag. onTouchEvent then carries that drag, and also handles
 * touches that start on the layout itself. Both methods share the down point and the dragging and
 * intercepted flags, which are reset on each down. When dragging is disabled or no callback is
 * set, the layout behaves as a plain FrameLayout.
 */
package com.gizwits;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PumpIslandDragLayout extends FrameLayout {

    public interface DragCallback {
        void onDragStart(float downRawX, float downRawY);
        void onDragMove(float rawX, float rawY, float downRawX, float downRawY);
        void onDragEnd(float rawX, float rawY, float downRawX, float downRawY);
    }

    /**
     * Slop is compared per axis, not as a distance: with slop 8 and a down at (100,200), a move to
     * (105,209) starts a drag because dy is 9.
     */
    private int touchSlop;
    private float downRawX;
    private float downRawY;
    private boolean dragging;
    private boolean intercepted;
    private DragCallback callback;
    private boolean dragEnabled = true;

    public PumpIslandDragLayout(Context context) {
        super(context);
        init(context);
    }

    public PumpIslandDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PumpIslandDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // Lets children draw outside the layout's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setDragCallback(DragCallback callback) {
        this.callback = callback;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragEnabled || callback == null) {
            return false;
        }
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so they stay consistent even if the layout
                // itself is moved during the drag.
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                dragging = false;
                intercepted = false;
                // Not intercepting the down keeps taps on children working.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getRawX() - downRawX);
                float dy = Math.abs(ev.getRawY() - downRawY);
                if (!intercepted && (dx > touchSlop || dy > touchSlop)) {
                    intercepted = true;
                    dragging = true;
                    callback.onDragStart(downRawX, downRawY);
                    // Returning true sends the child a cancel and routes later events to
                    // onTouchEvent. Because dragging is already true, the next move goes straight
                    // to onDragMove.
                    return true;
                }
                return intercepted;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                intercepted = false;
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled || callback == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dragging = false;
                // Claiming the down is what brings the rest of a touch on the layout itself to
                // this method.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = Math.abs(event.getRawX() - downRawX);
                    float dy = Math.abs(event.getRawY() - downRawY);
                    if (dx > touchSlop || dy > touchSlop) {
                        dragging = true;
                        callback.onDragStart(downRawX, downRawY);
                    }
                }
                if (dragging) {
                    callback.onDragMove(event.getRawX(), event.getRawY(), downRawX, downRawY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onDragEnd fires only for gestures that became drags, on both release and cancel.
                if (dragging) {
                    callback.onDragEnd(event.getRawX(), event.getRawY(), downRawX, downRawY);
                }
                dragging = false;
                intercepted = false;
                return true;
        }
        return true;
    }
}
