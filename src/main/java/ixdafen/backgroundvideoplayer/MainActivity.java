/*
 * Uses the checkbox to add or remove one floating bubble. Each click on that bubble alternates
 * between dimming and restoring the system brightness. On Android M and later, onCreate asks for
 * the overlay right and then the write-settings right. The checkbox and bubble manager start
 * working only once the overlay right is held, either at once in checkDrawOverlayPermission or
 * later in onActivityResult. The static views list limits the checkbox to one bubble at a time.
 * screenDimmed tells each bubble click whether to dim or restore. The settings read before dimming
 * are what the restore writes back.
 */
package ixdafen.backgroundvideoplayer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.txusballesteros.bubbles.OnInitializedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Hosts one floating bubble that the checkbox adds or removes; clicking the bubble toggles a
 * dimmed, black, fullscreen mode and a status popup. Closing the screen shows an interstitial, and
 * closing that sends the user home.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Disabled in onCreate and enabled only by initializeBubblesManager, so it cannot be clicked
     * before bubblesManager exists.
     */
    CheckBox cb;

    private InterstitialAd interstitial;
    /**
     * Display size in pixels, set in onCreate; being static, it holds the size read by the most
     * recently created instance.
     */
    public static int screenhgt, screenwidth;
    /**
     * Static, so it outlives this activity instance; onDestroy clears it so a later instance does
     * not see a stale bubble.
     */
    private static final List<BubbleLayout> views = new ArrayList<>();
    BubbleLayout bubbleView;
    private CustomBubblesManager bubblesManager;
    final AnimatorSet mAnimatorSet = new AnimatorSet();

    /**
     * System brightness mode read before dimming; the restore branch writes it back as it stands.
     */
    private int brightness;
    private int brightnessmode;
    /**
     * System brightness read before dimming and written back, rounded, on restore; 150 when the
     * read throws.
     */
    float curBrightnessValue;
    private ContentResolver cResolver;
    private Window window;
    /**
     * Chooses the branch of the next bubble click: false dims, true restores.
     */
    boolean screenDimmed;
    /**
     * Request code of the overlay-permission screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE = 1000;

    Typewriter whereMI;
    TextView popup;
    TextView howitWorks;

    ImageView crosshair;
    Button refresh, refreshDisable, shareButton;

    List<Address> addresses;
    TextView textAddress, textState;
    Geocoder geocoder;
    StringBuilder fetchaddress = new StringBuilder();
    StringBuilder fetchstate = new StringBuilder();
    Animation blink;

    private AdView mAdView;
    private static final int REQUEST_CHECK_SETTINGS = 2222;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    int clickTimes = 1;

    /**
     * Request code that checkPermissions uses and onRequestPermissionsResult matches.
     */
    final private int PERMISSION_MULTIPLE = 20;
    /**
     * Permissions that checkPermissions checks and requests when not granted.
     */
    String[] permissions = {Manifest.permission.WRITE_SETTINGS};

    private Random random = new Random();

    /**
     * Not read by any code shown.
     */
    int britness = 190;

    /**
     * Returns true when the overlay right is held, or is not needed below M, and in that case
     * builds the bubble manager at once. Otherwise it opens the overlay settings for this package
     * and returns false, and initialization waits for onActivityResult.
     */
    public boolean checkDrawOverlayPermission() {
        boolean returnval = true;
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
                returnval = false;
            } else {
                initializeBubblesManager();
            }
        } else {
            initializeBubblesManager();
        }
        return returnval;
    }

    /**
     * Shows the interstitial only once it has loaded; otherwise the call does nothing.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = findViewById(R.id.adView);
        // One request object loads both the banner and the exit interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_exit));
        // Load ad request
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // go to the home screen once the ad is closed
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });

        try
        {
            // Reads the mode first and the brightness second. If either read throws, brightness
            // falls back to 150. If the first read throws, the mode keeps its previous value.
            brightnessmode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            curBrightnessValue = Settings.System.getFloat(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Exception e1) {
            curBrightnessValue = 150;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Pixel size of the default display, later used as the bound for the crosshair's random
        // targets.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenhgt = displaymetrics.heightPixels;
        screenwidth = displaymetrics.widthPixels;

        howitWorks = findViewById(R.id.howitWorks);
        howitWorks.setText(Html.fromHtml("<u>How It Works</u>"));

        howitWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting this activity pauses MainActivity without finishing it, so no
                // interstitial shows.
                Intent i = new Intent(MainActivity.this, howitworksActivity.class);
                startActivity(i);
            }
        });

        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Each time the set ends, it is refilled with moves from the crosshair's current
                // spot to a random point and started again, so once running it loops. On a
                // 1080x1920 screen, x is drawn from nextInt(810), giving 0–809, and y from
                // nextInt(768), giving 0–767.
                mAnimatorSet.playTogether(ObjectAnimator.ofFloat(crosshair, "x", crosshair.getX(), random.nextInt(screenwidth * 3/4)),
                        ObjectAnimator.ofFloat(crosshair, "y", crosshair.getY(), random.nextInt(screenhgt * 4/10)));
                int Low = 850;
                int High = 1050;
                // nextInt(200) gives 0–199, plus 850, so each leg lasts 850–1049 ms.
                int Result = random.nextInt(High-Low) + Low;
                mAnimatorSet.setDuration(Result);
                mAnimatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        //cb Checkbox click
        cb = findViewById(R.id.add);
        // Disabled here until the overlay right is confirmed and initializeBubblesManager enables
        // it.
        cb.setEnabled(false);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking removes the single bubble in views; checking adds one only when views
                // is empty, so repeated checks never stack bubbles.
                if (!cb.isChecked()) {
                    if (!views.isEmpty()) {
                        bubblesManager.removeBubble(views.get(0));
                    }
                } else {
                    if (views.isEmpty()) {
                        addNewBubble();
                    }
                }
            }
        });

        // The result is ignored here because a missing right is handled when the settings screen
        // returns to onActivityResult.
        checkDrawOverlayPermission();

        //Settings Write Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(getApplicationContext())) {
            // Opens the write-settings screen under code 200, which has no case in
            // onActivityResult. Until the right is granted, the Settings.System writes in the
            // bubble click throw and are caught there.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 200);
        }
    }

    /**
     * Needs bubblesManager to exist. The checkbox, its only caller, stays disabled until
     * initializeBubblesManager has built it. The bubble goes into views before it is handed to the
     * manager.
     */
    private void addNewBubble() {
        bubbleView = (BubbleLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.bubblelayout, null);
        popup = bubbleView.findViewById(R.id.popup);
        popup.setVisibility(View.GONE);
        // One-element array so the anonymous listener can change it. true means the next click
        // shows the popup, false hides it. Each new bubble starts at true whatever screenDimmed
        // holds at that moment.
        final boolean[] bubbleclick = {true};

        //Bubble Remove Listener
        bubbleView.setOnBubbleRemoveListener(new BubbleLayout.OnBubbleRemoveListener() {
            @Override
            public void onBubbleRemoved(BubbleLayout bubble) {
                // Keeps views and the checkbox in step after the bubble is removed, so the next
                // check adds a fresh bubble.
                views.clear();
                cb.setChecked(false);
            }
        });

        //Bubble Click Listener
        bubbleView.setOnBubbleClickListener(new BubbleLayout.OnBubbleClickListener() {
            @Override
            public void onBubbleClick(BubbleLayout bubble) {
                cResolver = getContentResolver();
                window = getWindow();

                try {
                    //try with screen brightness
                    if (!screenDimmed) {
                        try {
                            //screen Brightness
                            brightnessmode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                            curBrightnessValue = Settings.System.getFloat(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        }
                        catch (Exception e) {
                            curBrightnessValue = 150;
                        }
                        // Widens the bubble to at least 2000 px while dimmed; the restore branch
                        // sets 50.
                        bubbleView.setMinimumWidth(2000);
                        bubbleView.setSystemUiVisibility(View.GONE);
                        bubbleView.setKeepScreenOn(false);
                        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                        //level of black you want, 0.01f is the darkest (NOT pure black)
                        layoutpars.screenBrightness = 0.01F;
                        //set the brightness of the window
                        getWindow().setAttributes(layoutpars);
                        // The window is dimmed now, so the flag flips before the system writes, which
                        // throw without the write-settings right; the next click then restores.
                        screenDimmed = true;

                        // Automatic mode is switched to manual so the level of 0 is not overridden.
                        // The restore branch writes the saved mode back.
                        if(brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            //disable auto-brightness
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                        //set the system brightness
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

                        //Background Color change to black
                        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                        Toast.makeText(getApplicationContext(),"Screenbrightness", Toast.LENGTH_LONG).show();
                        //make the window fullscreen
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    else {
                        // Restore branch. The window override is cleared first, then the saved
                        // mode and brightness are written back to the system.
                        bubbleView.setMinimumWidth(50);
                        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                        //return the brightness to the default
                        layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        //set the brightness of the window
                        getWindow().setAttributes(layoutpars);
                        // Cleared before the system writes, so if they throw the next click still
                        // dims rather than restoring again.
                        screenDimmed = false;
                        //remove disabling of auto-brightness
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessmode);
                        //set the system brightness
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                Math.round(curBrightnessValue));
                        //Background Color
                        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                        Toast.makeText(getApplicationContext(),"Screenbrightness", Toast.LENGTH_LONG).show();
                        //leave fullscreen
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
                catch (Exception e){
                    // A throw ends only the brightness part of the click; the popup toggle below
                    // still runs.
                    Log.e("Error", "Cannot access system brightness");
                    e.printStackTrace();
                }
                // Runs on its own flag, independent of screenDimmed. With a new bubble on an
                // undimmed screen, the first click dims and shows "Fetching Your Location..", and
                // the second restores and hides it. A bubble added while dimmed starts this cycle
                // afresh.
                if (bubbleclick[0]) {
                    bubbleclick[0] = false;
                    popup.setVisibility(View.VISIBLE);
                    popup.setAlpha(0.99f);
                    //Background Color change to black
                    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                    //Shows the text after clicking the bubble
                    popup.setText("Fetching Your Location..");
                } else {
                    popup.setVisibility(View.GONE);
                    bubbleclick[0] = true;
                }
            }
        });

        //add bubble to views list
        views.add(bubbleView);
        //wall-sticking enabled
        bubbleView.setShouldStickToWall(true);
        //final add bubble
        bubblesManager.addBubble(bubbleView, 60, 20);
    }

    /**
     * Builds a new manager with the trash layout and initializes it. Called from
     * checkDrawOverlayPermission or onActivityResult once the overlay right is held.
     */
    private void initializeBubblesManager() {
        //Checkbox Enabled
        cb.setEnabled(true);
        bubblesManager = new CustomBubblesManager.Builder(this)
                .setTrashLayout(R.layout.bubble_trash_layout)
                .setInitializationCallback(new OnInitializedCallback() {
                    @Override
                    public void onInitialized() {
                    }
                })
                .build();
        bubblesManager.initialize();
    }

    /**
     * setChecked does not fire the checkbox's click listener, so unchecking here removes nothing
     * by itself. recycle runs only if a manager was ever built, and views is cleared for the next
     * instance.
     */
    @Override
    protected void onDestroy() {
        Log.d("inside Puase", "ondestry");
        if (mAdView != null) {
            mAdView.destroy();
        }
        cb.setChecked(false);
        if (bubblesManager!=null) {
            bubblesManager.recycle();
        }
        views.clear();
        super.onDestroy();
    }

    /**
     * Collects each entry of permissions not yet granted. If any are missing, it requests them all
     * at once under PERMISSION_MULTIPLE and returns false; if none are missing, it returns true.
     */
    private boolean checkPermissions() {
        boolean returnvalue = true;
        int result;
        //List of permissions in ArrayList
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                                            (new String[listPermissionsNeeded.size()]),PERMISSION_MULTIPLE);
            returnvalue = false;
        }
        return returnvalue;
    }

    /**
     * Only the first grant result is checked. When granted, the overlay check runs next, which may
     * build the bubble manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_MULTIPLE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkDrawOverlayPermission();
                }
                else {
                    Toast.makeText(this, "Permission NOT given, Please provide the permissions",
                            Toast.LENGTH_LONG).show();
                }
            break;
        }
    }

    /**
     * Stops location updates only when a client exists, then enables refresh.
     */
    public void updateUI(Location mlocation) {
        if (null != mGoogleApiClient) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, (LocationListener) this);
        }
        refresh.setEnabled(true);
    }

    /**
     * Returns true without inflating a menu, so no items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onStart() {
        Log.d("inside Puase", "stop");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("inside Puase", "stop");
        super.onStop();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause () {
        Log.d("inside Puase", "Pause");
        // Shows only when the main screen is closing, so opening How It Works or a settings screen
        // does not send the user home. displayInterstitial checks isLoaded first, but this call
        // does not.
        if (isFinishing()) {
            interstitial.show();
        }
        if (mAdView != null) {
            // Pauses the banner while the screen is hidden; onResume resumes it.
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * REQUEST_CODE arrives back from the overlay settings. REQUEST_CHECK_SETTINGS is handled by
     * its result code: OK reruns the overlay check, and cancel shows a toast and calls updateUI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // canDrawOverlays exists only from M on; below M, checkDrawOverlayPermission never
                // opens this screen.
                if ((requestCode == REQUEST_CODE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    if (!Settings.canDrawOverlays(this)) {
                        // The right is still missing, so the checkbox stays disabled until a later
                        // check succeeds.
                        showToast("Please give required permissions");
                    } else {
                        initializeBubblesManager();
                    }
                }
                break;

            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        checkDrawOverlayPermission();
                        break;
                    case Activity.RESULT_CANCELED:
                        showToast("Locations could be dirty as services are not enabled.");
                        updateUI(mLastLocation);
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
