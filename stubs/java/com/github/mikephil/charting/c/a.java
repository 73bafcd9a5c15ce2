// Stand-in for the chart library's axis base class (obfuscated name c.a): the type of axis a
// value formatter is handed. The x axis c.h extends it.
package com.github.mikephil.charting.c;

public class a {
}
