/*
 * Plays real activities under Robolectric to check the running statistics that a finished run
 * stores in SharedPreferences, and that CsvDisplay leaves out a row it cannot read. seed() stores
 * a run count, mean and variance before the run. After the run, each test reads back the stored
 * last score s and checks the new count, mean and variance against it. With n as the new run
 * count, the expected values follow mean = ((n − 1)·old mean + s) / n and variance = ((n − 2)·old
 * variance + (mean − s)²) / (n − 1).
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The running mean and variance a finished run stores (GenTest2, GenTest, MemoryTest), and the
 * history chart dropping rows it cannot read (CsvDisplay).
 */
@RunWith(RobolectricTestRunner.class)
public class RunningStatsRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * commit writes synchronously, so the seeded values are in place before the activity opens the
     * same preferences file; the returned preferences let the test read what the run stored.
     */
    private SharedPreferences seed(String file, String runKey, String meanKey, String varKey,
                                   int runs, float mean, float var) {
        SharedPreferences p = ctx.getSharedPreferences(file, 0);
        p.edit().putInt(runKey, runs).putFloat(meanKey, mean).putFloat(varKey, var).commit();
        return p;
    }

    /**
     * Advances the main looper's clock and runs the timers and delayed posts that fall due, so
     * answer delays and time limits pass without real waiting.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The running score is the number after the last colon of the title; a title with no number
     * there throws NumberFormatException.
     */
    private static int titleScore(Activity a) {
        String t = a.getTitle().toString();
        return Integer.parseInt(t.substring(t.lastIndexOf(':') + 1).trim());
    }

    /** Taps the first choice until the running score is above 0, then "Exit and score". */
    private static void scoreAndExit(Activity a, int firstChoiceId, int answerMillis) {
        a.findViewById(R.id.button_start).performClick();
        // The loop is capped at 40 taps so a run that never scores still ends; the first choice is
        // tapped whether it is right or wrong.
        for (int n = 0; n < 40 && titleScore(a) == 0; n++) {
            a.findViewById(firstChoiceId).performClick();
            idle(answerMillis);
        }
        // Back opens a dialog whose neutral button ends the run; idle(0) then runs the work that
        // click posted before the preferences are read.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
    }

    @Test
    public void genTest2SecondRunSetsMeanAndSquaredDistance() {
        QBook.userIdLastDigit = 0; // mental arithmetic time limit 120: key MART_T120_0
        String k = "MART_T120_0";
        // One earlier run with mean 4 and variance 9; the 9 must drop out, because with one
        // earlier run only the squared distance of the new score remains.
        SharedPreferences p = seed("GenTest", "mNRunGenTest" + k, "mScoreMean" + k, "mScoreVar" + k, 1, 4f, 9f);
        Intent i = new Intent(ctx, GenTest2.class).putExtra("testTypeID", 2).putExtra("testTypeSubID", 0);
        scoreAndExit(Robolectric.buildActivity(GenTest2.class, i).setup().get(), 2973, 1000);
        // The score depends on the questions drawn, so the expected values are computed from the
        // stored last score; -1 means nothing was stored.
        int s = p.getInt("mScoreLast" + k, -1);
        double mean = (4.0 + s) / 2;  // one earlier run: the variance is (mean - s)^2
        assertEquals(2, p.getInt("mNRunGenTest" + k, 0));
        assertEquals("score " + s, mean, p.getFloat("mScoreMean" + k, 0), 1e-4);
        assertEquals("score " + s, (mean - s) * (mean - s), p.getFloat("mScoreVar" + k, 0), 1e-3);
    }

    @Test
    public void genTestThirdRunUpdatesMeanAndVariance() {
        String k = "PF_4";
        // Two earlier runs with mean 4 and variance 1; for example, a new score of 7 gives mean (8
        // + 7) / 3 = 5 and variance (1 + (5 − 7)²) / 2 = 2.5.
        SharedPreferences p = seed("GenTest", "mNRunGenTest" + k, "mScoreMean" + k, "mScoreVar" + k, 2, 4f, 1f);
        // paperFoldingTestID 1 is expected to store its statistics under the PF_4 keys seeded
        // above.
        Intent i = new Intent(ctx, GenTest.class).putExtra("paperFoldingTestID", 1);
        scoreAndExit(Robolectric.buildActivity(GenTest.class, i).setup().get(), 2973, 2000);
        int s = p.getInt("mScoreLast" + k, -1);
        double mean = (4.0 * 2 + s) / 3;
        assertEquals(3, p.getInt("mNRunGenTest" + k, 0));
        assertEquals("score " + s, mean, p.getFloat("mScoreMean" + k, 0), 1e-4);
        assertEquals("score " + s, (1.0 + (mean - s) * (mean - s)) / 2, p.getFloat("mScoreVar" + k, 0), 1e-3);
    }

    @Test
    public void memoryTestThirdRunUpdatesMeanAndVariance() {
        String k = "Mem_Num10";
        SharedPreferences p = seed("MemoryTest", "mNRunMemTest" + k, "mMemScoreMean" + k, "mMemScoreVar" + k, 2, 4.5f, 2f);
        Activity a = Robolectric.buildActivity(MemoryTest.class, new Intent(ctx, MemoryTest.class)).setup().get();
        a.findViewById(R.id.button_start).performClick();   // 4 digits (floor of the mean) to memorise
        String first = ((TextView) a.findViewById(1000)).getText().toString().trim();
        idle(6000);                                           // memorising time runs out
        // Whichever of views 2000 and 2001 does not show the first memorised item is tapped, so
        // the first answer of the round is wrong; the same view is then tapped for all four
        // answers.
        int wrong = ((TextView) a.findViewById(2000)).getText().toString().equals(first) ? 2001 : 2000;
        for (int n = 0; n < 4; n++) a.findViewById(wrong).performClick();
        // the failed round of 4 scores 3; Back on the answer screen ends the session
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(3, p.getInt("mMemScoreLast" + k, -1));
        assertEquals(3, p.getInt("mNRunMemTest" + k, 0));
        assertEquals(4.0, p.getFloat("mMemScoreMean" + k, 0), 1e-6);          // (4.5 * 2 + 3) / 3
        assertEquals(1.5, p.getFloat("mMemScoreVar" + k, 0), 1e-6);           // (2 * 1 + (4 - 3)^2) / 2
    }

    @Test
    public void csvDisplayDropsARowWhoseTimestampDoesNotParse() throws Exception {
        // (a score that does not parse: CsvDisplayTest)
        try (FileOutputStream out = ctx.openFileOutput("LogRules.csv", 0)) {
            // A header and three rows; the middle row's time does not parse as a number, so only
            // the rows at 3600 and 10800 should reach the chart.
            out.write("UTIME,DATE,SCORE\n3600,d,5\nnow,d,6\n10800,d,7\n".getBytes());
        }
        Intent i = new Intent(ctx, CsvDisplay.class).putExtra("csvFileName", "LogRules.csv");
        View chart = Robolectric.buildActivity(CsvDisplay.class, i).setup().get().findViewById(R.id.chart);
        // A one-element array lets the anonymous Canvas pass the captured path out, because a
        // local used inside an inner class must be effectively final.
        final float[][] line = new float[1][];
        // The canvas is backed by a bitmap of the chart's laid-out size, and only drawPath is
        // intercepted, so line[0] holds the last path the chart draws.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                line[0] = path.approximate(0.5f); // fraction, x, y per vertex
            }
        });
        // The point count must be two, one point for each row that parsed.
        assertEquals(2, line[0].length / 3);
    }
}
