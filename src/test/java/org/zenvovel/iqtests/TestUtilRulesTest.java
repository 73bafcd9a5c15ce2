/*
 * Builds small bitmaps whose pixel colours record where each pixel came from, so that a cropped
 * cell's top-left pixel shows which region TestUtil cut. These checks cover grid splitting, inset
 * cropping and blank trimming. The remaining checks cover the ability-message bands and integer
 * ranges and samples. Robolectric supplies the Bitmap and Context implementations the methods run
 * on.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** TestUtil's cutting, trimming, ability wording and sampling. */
@RunWith(RobolectricTestRunner.class)
public class TestUtilRulesTest {
    /** Each pixel's red and green hold its own x and y. */
    private static Bitmap coordinates(int w, int h) {
        // Color.rgb does not mask its arguments, so w and h should stay at most 256 to keep each
        // coordinate inside its 8-bit channel.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, Color.rgb(x, y, 0));
        return b;
    }

    /**
     * The size is compared as one "wxh" string so that a failure shows both dimensions together;
     * the origin pixel decodes to the source (x, y) the cell was cut from.
     */
    private static void assertCell(Bitmap cell, int x, int y, int w, int h) {
        assertEquals(w + "x" + h, w + "x" + h, cell.getWidth() + "x" + cell.getHeight());
        assertEquals("origin", Color.rgb(x, y, 0), cell.getPixel(0, 0));
    }

    @Test
    public void subplotCellsGoRowByRowAndShiftBackAtTheEdge() {
        Bitmap b = coordinates(101, 61); // 3x2 grid: cells of 34x31, shifted back to x 67 and y 30
        // Later assertions pin the last argument's edge cases: 1 gives an empty array, 0 gives
        // null, and a 1x1 grid gives back the input bitmap itself.
        Bitmap[] cells = TestUtil.splitSubplots(b, 3, 2, 7);
        assertEquals(6, cells.length);
        // Cells run row by row, so index 4 in a 3-wide grid is row 1, column 1; a third column
        // starting at 68 would end at 102, past width 101, hence 67.
        assertCell(cells[1], 34, 0, 34, 31);
        assertCell(cells[2], 67, 0, 34, 31);
        assertCell(cells[4], 34, 30, 34, 31);
        assertCell(cells[5], 67, 30, 34, 31);
        // getSubplot counts from 1, so subplot 3 is the same cell as cells[2].
        assertCell(TestUtil.getSubplot(b, 3, 2, 3), 67, 0, 34, 31); // 1-based
        assertCell(TestUtil.getSubplot(b, 3, 2, 5), 34, 30, 34, 31);
        assertNull(TestUtil.getSubplot(b, 3, 2, 0));
        // With a 1x1 grid no copy is made; the very same object comes back.
        assertSame(b, TestUtil.getSubplot(b, 1, 1, 1));
        assertSame(b, TestUtil.splitSubplots(b, 1, 1, 2)[0]);
        assertEquals(0, TestUtil.splitSubplots(b, 3, 2, 1).length);
        assertNull(TestUtil.splitSubplots(b, 3, 2, 0));
    }

    @Test
    public void cropInsetAndTrimBlank() {
        Bitmap b = coordinates(100, 80);
        // An inset of 5 removes 5 pixels from every side: 100 − 10 = 90 wide, 80 − 10 = 70 high,
        // starting at (5, 5).
        assertCell(TestUtil.cropInset(b, 5), 5, 5, 90, 70);
        assertSame(b, TestUtil.cropInset(b, 0));
        // transparent below, white above, black content at x 20..79, y 30..69
        Bitmap t = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                t.setPixel(x, y, x >= 20 && x < 80 && y >= 30 && y < 70 ? Color.BLACK
                        : y < 50 ? Color.WHITE : Color.TRANSPARENT);
        // Both white and transparent surround the black block, so both must count as blank for the
        // result to shrink to x 20..79 and y 30..69.
        Bitmap trimmed = TestUtil.trimBlank(t);
        assertEquals("60x40", trimmed.getWidth() + "x" + trimmed.getHeight());
        // The black corners at (0, 0) and (59, 39) show the box is tight, with no blank margin
        // left on either side.
        assertEquals(Color.BLACK, trimmed.getPixel(0, 0));
        assertEquals(Color.BLACK, trimmed.getPixel(59, 39));
        // Below the step of 21 every row and column is tested; a blank image keeps one pixel.
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        small.setPixel(3, 4, Color.BLACK);
        trimmed = TestUtil.trimBlank(small);
        assertEquals("1x1 " + Color.BLACK, trimmed.getWidth() + "x" + trimmed.getHeight() + " " + trimmed.getPixel(0, 0));
        // At 30 pixels this image is wider than the step of 21, so the all-blank case is also
        // exercised on the stepped scan.
        Bitmap blank = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        trimmed = TestUtil.trimBlank(blank);
        assertEquals("1x1", trimmed.getWidth() + "x" + trimmed.getHeight());
    }

    @Test
    public void abilityMessageBands() {
        Context c = RuntimeEnvironment.getApplication();
        // The fourth argument is the variance (225 = 15²); a variance of 0 gives no spread to
        // compare against.
        assertEquals("Not available", TestUtil.getAbilityMessage(c, "A", 100, 0, 130));
        // These scores lie 2, 2.4, 3.2 and about 4.67 standard deviations above the mean; the
        // shown share gains decimals as it nears 100.
        String[][] cases = {      // mean 100, sd 15: raw score -> shown percentage
                {"130", "97"}, {"136", "99.2"}, {"148", "99.931"}, {"170", "99.999"}};
        for (String[] k : cases)
            assertEquals(k[0], "A: better than " + k[1] + "% of the population",
                    TestUtil.getAbilityMessage(c, "A", 100, 225, Double.parseDouble(k[0])));
        // A score of 80 is 1.33 standard deviations below the mean, near the 9th percentile, and
        // is worded as a bottom band rather than a "better than" share.
        assertEquals("A: in the bottom 10% of the population",
                TestUtil.getAbilityMessage(c, "A", 100, 225, 80));
    }

    @Test
    public void rangeAndRandomSample() {
        // range includes both ends; a reversed pair gives an empty array instead of throwing.
        assertArrayEquals(new int[]{3, 4, 5, 6}, TestUtil.range(3, 6));
        assertEquals(0, TestUtil.range(5, 4).length);
        // Drawing all 10 of 10 must give every index in ascending order.
        assertArrayEquals(TestUtil.range(0, 9), TestUtil.randomSample(10, 10));
        // The draw is random, so it is repeated; each result must be sorted, distinct and inside
        // [0, 10).
        for (int n = 0; n < 100; n++) {
            int[] s = TestUtil.randomSample(4, 10);
            int[] sorted = s.clone();
            Arrays.sort(sorted);
            assertArrayEquals(sorted, s);
            assertEquals(4, Arrays.stream(s).distinct().count());
            // Because s is sorted, checking its first and last elements bounds every element.
            assertTrue(Arrays.toString(s), s[0] >= 0 && s[3] < 10);
        }
    }
}
