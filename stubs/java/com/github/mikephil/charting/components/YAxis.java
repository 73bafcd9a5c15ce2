// Stand-in for the chart library's YAxis: only its nested enum AxisDependency, the axis a data
// set is plotted against, is used.
package com.github.mikephil.charting.components;

public class YAxis {
    public enum AxisDependency {
        LEFT
    }
}
