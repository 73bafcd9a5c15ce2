// Stand-in for the chart library's XAxis (obfuscated name c.h). a(e.d) sets the value formatter
// the chart uses for its x labels; the styling setters do nothing. Nested enum h.a is the label
// position.
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.e.d;

public class h extends a {
    // Stand-in for the x axis label position.
    public enum a {
        TOP_INSIDE
    }

    private d formatter;

    // position (not used for drawing: labels always go under the line)
    public void a(a position) {
    }

    // label text size
    public void d(float size) {
    }

    // text colour
    public void b(int color) {
    }

    public void b(boolean flag) {
    }

    public void a(boolean flag) {
    }

    public void c(boolean flag) {
    }

    // granularity
    public void a(float granularity) {
    }

    // value formatter
    public void a(d formatter) {
        this.formatter = formatter;
    }

    // Used by the stand-in LineChart to write an x label: the formatter's text, or the number.
    public String getLabel(float value) {
        if (formatter == null) {
            return String.valueOf(value);
        }
        return formatter.a(value, this);
    }
}
