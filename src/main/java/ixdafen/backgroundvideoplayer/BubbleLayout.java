/*
 * Turns touches on an overlay bubble into moves, clicks and removals by handing them to its
 * CustomBubblesManager. ACTION_DOWN records where the finger and the window were. Each ACTION_MOVE
 * shows the trash and moves the window by the finger's offset. ACTION_UP hides the trash, then
 * reports a click, asks the manager to remove the bubble, or snaps it to the nearer side edge.
 */
package ixdafen.backgroundvideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A bubble that CustomBubblesManager shows as an overlay window. A touch that ends where it began
 * is a click; a drag moves the window with the finger and shows the trash, and a drop onto the
 * trash removes the bubble.
 */
public class BubbleLayout extends FrameLayout {

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    public interface OnBubbleClickListener {
        void onBubbleClick(BubbleLayout bubble);
    }

    /**
     * Set by CustomBubblesManager.addBubble before the window goes on screen; moves and drops go
     * through it.
     */
    CustomBubblesManager manager;
    private OnBubbleRemoveListener onBubbleRemoveListener;
    private OnBubbleClickListener onBubbleClickListener;
    private boolean shouldStickToWall;
    private float downRawX, downRawY;
    private int downX, downY;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        onBubbleRemoveListener = listener;
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        onBubbleClickListener = listener;
    }

    public void setShouldStickToWall(boolean shouldStick) {
        shouldStickToWall = shouldStick;
    }

    void notifyRemoved() {
        if (onBubbleRemoveListener != null) {
            onBubbleRemoveListener.onBubbleRemoved(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // Computed for every event but used only on move and up. For example, a window at 60,20
        // pressed at raw 90,50 and moved to 120,150 goes to 90,120.
        int x = downX + Math.round(event.getRawX() - downRawX);
        int y = downY + Math.round(event.getRawY() - downRawY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                manager.showTrash(true);
                manager.moveBubble(this, x, y);
                break;
            case MotionEvent.ACTION_UP:
                manager.showTrash(false);
                // A click is a gesture whose rounded net offset is zero, so a drag that ends where
                // it began also counts as one.
                if (x == downX && y == downY) {
                    if (onBubbleClickListener != null) {
                        onBubbleClickListener.onBubbleClick(this);
                    }
                } else if (manager.isOverTrash(event.getRawX(), event.getRawY())) {
                    manager.removeBubble(this);
                } else if (shouldStickToWall) {
                    // Compares the bubble's centre with the screen's centre using integer
                    // division; a tie goes to the right edge.
                    boolean nearerLeft = x + getWidth() / 2 < manager.screenWidth() / 2;
                    manager.moveBubble(this, nearerLeft ? 0 : manager.screenWidth() - getWidth(), y);
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
