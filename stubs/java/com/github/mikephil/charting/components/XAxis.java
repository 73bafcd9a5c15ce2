// Stand-in for the chart library's XAxis. setValueFormatter sets the formatter the chart uses for
// its x labels; the styling setters do nothing. Nested enum XAxisPosition is the label position.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {
    // Stand-in for the x axis label position.
    public enum XAxisPosition {
        TOP_INSIDE
    }

    private IAxisValueFormatter formatter;

    // not used for drawing: labels always go under the line
    public void setPosition(XAxisPosition position) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setCenterAxisLabels(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    // Used by the stand-in LineChart to write an x label: the formatter's text, or the number.
    public String getLabel(float value) {
        if (formatter == null) {
            return String.valueOf(value);
        }
        return formatter.getFormattedValue(value, this);
    }
}
