// Stand-in for the Mobile Ads AdListener: the screens override c(), told when a shown ad is
// closed. The stand-in ad never shows, so c() is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void c() {
    }
}
