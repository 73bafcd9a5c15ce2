/*
 * Robolectric test of the history chart. Three start screens must keep their History button
 * disabled until the saved run count reaches a threshold, then open CsvDisplay. A log file is then
 * written for the LogPF_4.csv key, and CsvDisplay's chart is drawn on a Canvas that records every
 * path. This lets the test check how many points are plotted and in what order.
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CsvDisplayTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /** Opens the start screen with runs saved; below the threshold History is off, at it it opens CsvDisplay. */
    private Intent history(Class<? extends Activity> screen, Intent intent, String prefs, String runKey, int threshold) {
        intent.setClass(app, screen);
        // commit() writes synchronously, so the count is stored before the activity is built. The
        // screen is built again after the count changes, so each build sees its own value.
        app.getSharedPreferences(prefs, 0).edit().putInt(runKey, threshold - 1).commit();
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(a.findViewById(R.id.button_history).isEnabled());
        app.getSharedPreferences(prefs, 0).edit().putInt(runKey, threshold).commit();
        a = Robolectric.buildActivity(screen, intent).setup().get();
        a.findViewById(R.id.button_history).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CsvDisplay.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void historyPlotsOnePointPerValidRow() throws Exception {
        // Thresholds: 5 runs for both GenTest keys and 6 for the memory key; one less keeps
        // History disabled.
        history(GenTest2.class, new Intent().putExtra("testTypeID", 1).putExtra("testTypeSubID", 0), "GenTest", "mNRunGenTestPF_0", 5);
        history(MemoryTest.class, new Intent(), "MemoryTest", "mNRunMemTestMem_Num10", 6);
        Intent intent = history(GenTest.class, new Intent(), "GenTest", "mNRunGenTestPF_4", 5);
        // The file name is taken from the run key's suffix, here PF_4.
        assertEquals("LogPF_4.csv", intent.getStringExtra("csvFileName"));

        // Scores 3, 5, 2, 6 ten hours apart, and a row whose score does not parse.
        try (FileOutputStream out = app.openFileOutput("LogPF_4.csv", 0)) {
            // Rows are separated by CRLF after a header line. The row with score x is expected to
            // be dropped, which leaves four points.
            out.write(("UTIME,DATE,SCORE,AVERAGE SCORE,STD SCORE\r\n1700000000,d,3,3.00,2.00\r\n"
                    + "1700036000,d,5,4.00,1.00\r\n1700054000,d,x,4.00,1.00\r\n1700072000,d,2,3.33,1.25\r\n"
                    + "1700108000,d,6,4.00,1.50").getBytes());
        }
        CsvDisplay display = Robolectric.buildActivity(CsvDisplay.class, intent).setup().get();
        View chart = display.findViewById(R.id.chart);
        final List<float[]> lines = new ArrayList<>();
        // drawPath is overridden to collect every path the chart draws; exactly one path means all
        // points form a single line.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                lines.add(path.approximate(0.5f)); // fraction, x, y per vertex
            }
        });
        assertEquals(1, lines.size());
        float[] p = lines.get(0);
        // Four vertices: five data rows less the one whose score does not parse.
        assertEquals(4, p.length / 3);
        assertTrue(p[1] < p[4] && p[4] < p[7] && p[7] < p[10]); // later runs further right
        // Screen y grows downward, so a higher score has a smaller y: 6 (p[11]) < 5 (p[5]) < 3
        // (p[2]) < 2 (p[8]).
        assertTrue(p[11] < p[5] && p[5] < p[2] && p[2] < p[8]); // higher scores higher up
    }
}
