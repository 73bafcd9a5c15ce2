// Stand-in for the chart library's axis value formatter (obfuscated name e.d): a(value, axis)
// gives the label text for an axis value.
package com.github.mikephil.charting.e;

public interface d {
    String a(float value, com.github.mikephil.charting.c.a axis);
}
