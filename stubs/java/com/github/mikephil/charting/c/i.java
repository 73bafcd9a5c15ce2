// Stand-in for the chart library's YAxis (obfuscated name c.i): only its nested enum i.a, the
// axis a data set is plotted against, is used.
package com.github.mikephil.charting.c;

public class i {
    public enum a {
        LEFT
    }
}
