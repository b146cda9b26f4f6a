/*
 * Robolectric tests that launch the app's launcher activity and check its permission requests, the
 * bubble overlay the checkbox adds, the blackout that bubble taps toggle, dragging and trashing,
 * teardown, and the ad and how-it-works flow. launch starts the activity with or without the
 * overlay right. windows, bubble and trash read the views the shadow window manager holds, while
 * touch, tap and drag feed motion events straight to a view. Each helper idles the main looper so
 * posted work runs before the next assertion, and closeActivity tears down any activity a test
 * leaves running.
 */
package ixdafen.backgroundvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;

    /** Starts the app as a launcher does: the manifest's launcher intent names the activity. */
    @SuppressWarnings("unchecked")
    private MainActivity launch(boolean overlayRight) throws Exception {
        // Robolectric's Settings shadow answers canDrawOverlays from this flag, so it decides
        // which start path the activity takes.
        ShadowSettings.setCanDrawOverlays(overlayRight);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry, so the test follows whichever
        // activity a launcher would open; the cast to MainActivity below fails if that is another
        // class.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives create, start, post-create, resume and visible in order.
        controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity) controller.get();
    }

    @After
    public void closeActivity() {
        // Tests that destroy the activity themselves set controller to null, so it is not torn
        // down twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static List<View> windows(Class<?> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Idled first, so windows added or removed by posted work are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                found.add(view);
            }
        }
        return found;
    }

    private static BubbleLayout bubble() {
        List<View> bubbles = windows(BubbleLayout.class);
        // Exactly one bubble window is expected wherever this helper is used.
        assertEquals(1, bubbles.size());
        return (BubbleLayout) bubbles.get(0);
    }

    private static View trash() {
        for (View view : windows(FrameLayout.class)) {
            // An exact class match is needed because BubbleLayout is itself a FrameLayout; null
            // means no trash window is on screen.
            if (view.getClass() == FrameLayout.class) {
                return view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // With no offset set, an obtained event's raw coordinates equal x and y, which
        // BubbleLayout reads as screen positions.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // Down and up at one point give zero net movement, which BubbleLayout treats as a click.
        touch(view, MotionEvent.ACTION_DOWN, 30, 30);
        touch(view, MotionEvent.ACTION_UP, 30, 30);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // A single move carries the whole offset, and the up at the same point decides between
        // click, trash and edge.
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void startWithoutOverlayRightAsksForItAndKeepsCheckboxDisabled() throws Exception {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app-op is set to errored, so the activity is expected to ask for that
        // right as well.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch(false);

        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        TextView link = activity.findViewById(R.id.howitWorks);
        assertEquals("How It Works", link.getText().toString());
        // "How It Works" is 12 characters, so this checks for one underline span within the whole
        // text.
        assertEquals(1, ((Spanned) link.getText()).getSpans(0, 12, UnderlineSpan.class).length);
        CheckBox cb = activity.findViewById(R.id.add);
        assertFalse(cb.getText().toString().isEmpty());
        assertFalse(cb.isEnabled());

        // The newest start comes first.
        ShadowActivity.IntentForResult write = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.intent.getAction());
        assertEquals(200, write.requestCode);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:ixdafen.backgroundvideoplayer", overlay.intent.getDataString());
        assertEquals(MainActivity.REQUEST_CODE, overlay.requestCode);
        // Without the overlay right, no trash window is expected on screen.
        assertNull(trash());
    }

    @Test
    public void startWithOverlayRightBuildsManagerAndEnablesCheckbox() throws Exception {
        MainActivity activity = launch(true);

        assertTrue(((CheckBox) activity.findViewById(R.id.add)).isEnabled());
        // The trash exists at start but stays hidden until a drag.
        assertEquals(View.GONE, trash().getVisibility());
        // Nothing is requested when the overlay right is already there.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void overlayAnswerEnablesCheckboxOnlyWhenGranted() throws Exception {
        MainActivity activity = launch(false);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        CheckBox cb = activity.findViewById(R.id.add);

        // A cancelled answer while overlays are still refused is expected to toast and leave the
        // checkbox disabled.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals("Please give required permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(cb.isEnabled());

        // The right is granted before the OK answer, so the setting and the result code agree.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        assertTrue(cb.isEnabled());
        cb.performClick();
        assertEquals(1, windows(BubbleLayout.class).size());
    }

    @Test
    public void checkboxAddsOneBubbleWindowAndRemovesIt() throws Exception {
        MainActivity activity = launch(true);
        CheckBox cb = activity.findViewById(R.id.add);

        cb.performClick();
        BubbleLayout bubble = bubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // The first bubble is expected at 60,20, in the top-start coordinates of the manager's
        // overlay parameters.
        assertEquals(60, params.x);
        assertEquals(20, params.y);
        // The overlay type holds here because the test runs at an SDK level of Android O or later.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(View.GONE, bubble.findViewById(R.id.popup).getVisibility());

        // The checkbox toggles: a second click takes the bubble down and a third adds a new one.
        cb.performClick();
        assertTrue(windows(BubbleLayout.class).isEmpty());
        cb.performClick();
        assertEquals(1, windows(BubbleLayout.class).size());
    }

    @Test
    public void tapsOnBubbleBlackOutTheScreenAndRestoreIt() throws Exception {
        // Automatic mode and a brightness of 120 are seeded so the restore after the second tap
        // can be told apart from defaults.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        MainActivity activity = launch(true);
        ((CheckBox) activity.findViewById(R.id.add)).performClick();
        BubbleLayout bubble = bubble();
        TextView popup = bubble.findViewById(R.id.popup);

        // The first tap is expected to dim the activity window, zero the system brightness, black
        // out the background, stretch the bubble and show the popup.
        tap(bubble);
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertEquals(0.01f, attrs.screenBrightness, 0f);
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0xFF000000, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(bubble.getMinimumWidth() >= 2000);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Fetching Your Location..", popup.getText().toString());

        // The second tap is expected to undo each of these and bring back the seeded system
        // values.
        tap(bubble);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(120, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(50, bubble.getMinimumWidth());
        assertEquals(View.GONE, popup.getVisibility());
    }

    /** Refuses every system-settings write, as Android does without the write-settings right. */
    @Implements(Settings.System.class)
    public static class ShadowRefusingSystem extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("no write-settings right");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingSystem.class)
    public void tapsOnBubbleWithoutWriteSettingsRightStillDimAndRestoreTheWindow() throws Exception {
        MainActivity activity = launch(true);
        ((CheckBox) activity.findViewById(R.id.add)).performClick();
        BubbleLayout bubble = bubble();
        TextView popup = bubble.findViewById(R.id.popup);

        // The window dimming and the popup are expected to work even though each system-settings
        // write throws.
        tap(bubble);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.VISIBLE, popup.getVisibility());
        tap(bubble);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void draggedBubbleFollowsFingerSticksToNearerEdgeAndIsRemovedOnTrash() throws Exception {
        MainActivity activity = launch(true);
        CheckBox cb = activity.findViewById(R.id.add);
        cb.performClick();
        BubbleLayout bubble = bubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        View trash = trash();

        // The bubble starts at 60,20, so moving the finger by 30,100 takes it to 90,120, and the
        // trash shows.
        touch(bubble, MotionEvent.ACTION_DOWN, 90, 50);
        touch(bubble, MotionEvent.ACTION_MOVE, 120, 150);
        assertEquals(90, params.x);
        assertEquals(120, params.y);
        assertEquals(View.VISIBLE, trash.getVisibility());
        // An up away from the trash, with the bubble's centre left of the screen's centre, snaps
        // it to x 0 and keeps y.
        touch(bubble, MotionEvent.ACTION_UP, 120, 150);
        assertEquals(0, params.x);
        assertEquals(120, params.y);
        assertEquals(View.GONE, trash.getVisibility());

        // A 220-pixel drag from x 0 puts the centre past the middle, so the bubble snaps to the
        // right edge.
        drag(bubble, 30, 150, 250, 150);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - bubble.getWidth(), params.x);

        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The drop point is the trash's centre when trashMargin is 40 pixels, that is at density
        // 1. Removal unchecks the checkbox, and the up has already hidden the trash.
        drag(bubble, 300, 150, screenWidth / 2f, screenHeight - 40 - trash.getHeight() / 2f);
        assertTrue(windows(BubbleLayout.class).isEmpty());
        assertFalse(cb.isChecked());
        assertEquals(View.GONE, trash.getVisibility());
    }

    @Test
    public void closingMainScreenTakesBubbleAndTrashOffScreen() throws Exception {
        MainActivity activity = launch(true);
        CheckBox cb = activity.findViewById(R.id.add);
        cb.performClick();
        bubble();

        // Destroying the main screen is expected to uncheck the box and take both the bubble and
        // the trash down.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(cb.isChecked());
        assertTrue(windows(BubbleLayout.class).isEmpty());
        assertNull(trash());

        // A fresh launch must be able to add a bubble again.
        MainActivity again = launch(true);
        ((CheckBox) again.findViewById(R.id.add)).performClick();
        bubble();
    }

    @Test
    public void linkOpensHowItWorksAndOnlyClosingMainScreenShowsInterstitialThenHome() throws Exception {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.howitWorks).performClick();
        Intent how = shadowOf(activity).getNextStartedActivity();
        assertEquals(howitworksActivity.class.getName(), how.getComponent().getClassName());
        // Pausing while the main screen is not finishing starts nothing.
        controller.pause();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ActivityController<howitworksActivity> page = Robolectric.buildActivity(howitworksActivity.class, how).setup();
        AdView banner = page.get().findViewById(R.id.adViewhow);
        // The banner is expected to resume with its page.
        page.pause().resume();
        assertFalse(banner.isPaused());
        // Back finishes the how-it-works page.
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        controller.resume();
        // Resuming the main screen resumes its banner too.
        assertFalse(((AdView) activity.findViewById(R.id.adView)).isPaused());

        activity.finish();
        // InterstitialAd.show on a loaded ad calls onAdClosed at once, so the home intent can be
        // read right after this pause when finishing.
        controller.pause();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags are compared exactly, so only the new-task flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        // Torn down here and cleared, so closeActivity skips it.
        controller.stop().destroy();
        controller = null;
    }
}
