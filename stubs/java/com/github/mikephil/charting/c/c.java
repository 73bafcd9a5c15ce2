// Stand-in for the chart library's chart description (the app never names its type):
// d(boolean) turns it on or off; it is only stored.
package com.github.mikephil.charting.c;

public class c {
    private boolean enabled = true;

    public void d(boolean enabled) {
        this.enabled = enabled;
    }
}
