// Stand-in for the chart library's LineDataSet (obfuscated name d.k): the entries to plot and a
// label. Its styling setters (axis, colours, line width, fill, highlight...) do nothing.
package com.github.mikephil.charting.d;

import java.util.List;

public class k {
    final List<i> entries;

    public k(List<i> entries, String label) {
        this.entries = entries;
    }

    // axis dependency
    public void a(com.github.mikephil.charting.c.i.a axis) {
    }

    // line colour
    public void c(int color) {
    }

    // circle colour
    public void d(int color) {
    }

    // line width
    public void c(float width) {
    }

    public void b(boolean flag) {
    }

    public void a(boolean flag) {
    }

    // fill alpha
    public void i(int alpha) {
    }

    // fill colour
    public void h(int color) {
    }

    // highlight colour
    public void a(int color) {
    }

    public void c(boolean flag) {
    }
}
