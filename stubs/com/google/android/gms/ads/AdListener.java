// Plain stand-in for the ads SDK's listener (no ad service here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
