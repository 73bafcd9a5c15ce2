// Stand-in for the Mobile Ads AdListener: the screens override onAdClosed(), told when a shown ad
// is closed. The stand-in ad never shows, so onAdClosed() is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
