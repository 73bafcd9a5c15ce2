// Stand-in for the chart library's chart Description: setEnabled(boolean) turns it on or off; it
// is only stored.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
