// Stand-in for the chart library's LineData: holds one data set. Its value text colour and size
// setters do nothing.
package com.github.mikephil.charting.data;

public class LineData {
    private final LineDataSet set;

    public LineData(LineDataSet set) {
        this.set = set;
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }

    // Used by the stand-in LineChart to draw: the set's points as x0, y0, x1, y1, ...
    public float[] getPoints() {
        float[] points = new float[set.entries.size() * 2];
        for (int n = 0; n < set.entries.size(); n++) {
            points[2 * n] = set.entries.get(n).x;
            points[2 * n + 1] = set.entries.get(n).y;
        }
        return points;
    }
}
