// Stand-in for the Mobile Ads InterstitialAd (obfuscated name com.google.android.gms.ads.h):
// a(String) sets the unit id, a(AdRequest) loads, a(AdListener) sets the listener, a() says
// whether an ad is loaded, b() shows it. No ad ever loads here: a() is always false, b() does
// nothing and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    private String adUnitId;
    private AdListener listener;

    public h(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(AdRequest request) {
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
