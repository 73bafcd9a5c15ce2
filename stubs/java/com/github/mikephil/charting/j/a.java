// Stand-in for the chart library's colour template helper (obfuscated name j.a): a() gives a
// light blue.
package com.github.mikephil.charting.j;

import android.graphics.Color;

public class a {
    public static int a() {
        return Color.rgb(51, 181, 229);
    }
}
