// Stand-in for the chart library's Entry (obfuscated name d.i): one point, x and y.
package com.github.mikephil.charting.d;

public class i {
    final float x;
    final float y;

    public i(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
