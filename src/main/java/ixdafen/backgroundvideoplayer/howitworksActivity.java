/*
 * Shows the How It Works page with a banner ad. onCreate loads the banner, onPause pauses it,
 * onResume resumes it and onDestroy destroys it. The start, stop and back overrides only log and
 * call through. Back returns to MainActivity, which was paused but not finished when this page
 * opened.
 */
package ixdafen.backgroundvideoplayer;

import android.Manifest;
import android.animation.AnimatorSet;
import android.content.ContentResolver;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class howitworksActivity extends AppCompatActivity {

    CheckBox cb;

    private InterstitialAd interstitialhow;
    public static int screenhgt, screenwidth;
    /**
     * Static and separate from MainActivity's list of the same name, so the two never share
     * entries.
     */
    private static final List<BubbleLayout> views = new ArrayList<>();
    private CustomBubblesManager bubblesManager;
    final AnimatorSet mAnimatorSet = new AnimatorSet();

    private int brightness;
    private ContentResolver cResolver;
    private Window window;
    boolean screenDimmed;
    public static final int REQUEST_CODE = 1000;

    Typewriter whereMI;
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

    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_it_works);

        // Loads a new request into this page's own banner, independent of the one on the main
        // screen.
        mAdView = findViewById(R.id.adViewhow);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner only if onCreate set it.
        Log.d("inside Puase", "ondestry");
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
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
        // Pauses the banner while the page is hidden, and onResume resumes it; the null check
        // covers an onCreate that ended before mAdView was set.
        if (mAdView != null) {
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
     * Logs, then uses the default back handling, which finishes this page.
     */
    @Override
    public void onBackPressed(){
        Log.d("inside Puase", "backpress");
        super.onBackPressed();
    }
}
