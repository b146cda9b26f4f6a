/*
 * Owns the overlay windows: the bubbles added with addBubble, and one trash view that initialize
 * inflates and adds hidden. While a bubble is dragged it calls back into moveBubble, showTrash,
 * isOverTrash and screenWidth. removeBubble drops a bubble from the list, takes its window down
 * and then tells its remove listener. The trash exists only after initialize; before that and
 * after recycle, the trash calls do nothing or answer false.
 */
package ixdafen.backgroundvideoplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.txusballesteros.bubbles.OnInitializedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts bubbles and one trash view on screen as overlay windows. Dragging a bubble shows the trash;
 * a bubble dropped onto it is removed.
 */
public class CustomBubblesManager {

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Bubbles now on screen; removeBubble and recycle use it to know which windows to take down.
     */
    private final List<BubbleLayout> bubbles = new ArrayList<>();
    private int trashLayoutId;
    private OnInitializedCallback initializationCallback;
    private View trash;

    private CustomBubblesManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static class Builder {
        private final CustomBubblesManager manager;

        public Builder(Context context) {
            manager = new CustomBubblesManager(context);
        }

        public Builder setTrashLayout(int trashLayoutId) {
            manager.trashLayoutId = trashLayoutId;
            return this;
        }

        public Builder setInitializationCallback(OnInitializedCallback callback) {
            manager.initializationCallback = callback;
            return this;
        }

        /**
         * Returns the same instance the Builder has been filling, so later Builder calls still
         * change it.
         */
        public CustomBubblesManager build() {
            return manager;
        }
    }

    /**
     * Puts the trash on screen, hidden, near the bottom centre, then reports that the manager is
     * ready.
     */
    public void initialize() {
        trash = LayoutInflater.from(context).inflate(trashLayoutId, null);
        trash.setVisibility(View.GONE);
        WindowManager.LayoutParams params = overlayParams(0, trashMargin());
        // Overrides the top-start gravity of overlayParams, so the trash's y becomes a distance up
        // from the bottom edge, which isOverTrash relies on.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(trash, params);
        if (initializationCallback != null) {
            initializationCallback.onInitialized();
        }
    }

    public void addBubble(BubbleLayout bubble, int x, int y) {
        // Set before the window is added, so the bubble's touch handling can reach this manager
        // once it is on screen.
        bubble.manager = this;
        bubbles.add(bubble);
        windowManager.addView(bubble, overlayParams(x, y));
    }

    public void removeBubble(BubbleLayout bubble) {
        // Only a listed bubble is taken down and reported, so removing it twice calls the listener
        // once.
        if (bubbles.remove(bubble)) {
            windowManager.removeView(bubble);
            bubble.notifyRemoved();
        }
    }

    /**
     * Takes every bubble and the trash off the screen.
     */
    public void recycle() {
        // Unlike removeBubble, this calls no remove listeners.
        for (BubbleLayout bubble : bubbles) {
            windowManager.removeView(bubble);
        }
        bubbles.clear();
        if (trash != null) {
            windowManager.removeView(trash);
            trash = null;
        }
    }

    void moveBubble(BubbleLayout bubble, int x, int y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(bubble, params);
    }

    void showTrash(boolean shown) {
        if (trash != null) {
            trash.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether a point on the screen lies on the trash, which sits trashMargin above the bottom,
     * centred.
     */
    boolean isOverTrash(float rawX, float rawY) {
        if (trash == null) {
            return false;
        }
        // Measuring with unspecified specs gives the trash's wrap-content size even while it is
        // gone and not laid out.
        trash.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The trash's place is worked out from display metrics rather than read from its window.
        // For example, a 100-pixel-wide trash on a 320-pixel screen spans x 110 to 210; with a
        // 40-pixel margin on a 470-pixel-tall screen, its bottom is at y 430.
        float left = (metrics.widthPixels - trash.getMeasuredWidth()) / 2f;
        float bottom = metrics.heightPixels - trashMargin();
        return rawX >= left && rawX <= left + trash.getMeasuredWidth()
                && rawY >= bottom - trash.getMeasuredHeight() && rawY <= bottom;
    }

    int screenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int trashMargin() {
        // Forty density-independent pixels, rounded; at density 2 this is 80 pixels.
        return Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    private static WindowManager.LayoutParams overlayParams(int x, int y) {
        // Uses the overlay window type from Android O on and the phone type before it. Not
        // focusable, so key input stays with the windows underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y plain offsets from the screen's top-left, matching the
        // raw-coordinate arithmetic in BubbleLayout.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }
}
