// Stand-in for the chart library's AxisBase: the type of axis a value formatter is handed. The
// x axis XAxis extends it.
package com.github.mikephil.charting.components;

public class AxisBase {
}
