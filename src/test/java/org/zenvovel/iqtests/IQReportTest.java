/*
 * Finishes group 0 with every answer right, then opens IQReport and checks its four-cell grid: the
 * finished group shows its first score and derived IQ, while an untried group shows a question
 * mark. A click on an untried cell opens ShowTestDes for that group, and a click on a tried cell
 * opens ShowTest again with the group's choices cleared.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the IQ report over groups 0, 5, 6 and 9. */
@RunWith(RobolectricTestRunner.class)
public class IQReportTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @Test
    public void finishedGroupShowsIqScoreAndUntriedOneOpensItsDescription() {
        ShowTest st = TakeTestTest.open(0); // group 0 (id 7): all three right, finished at once
        for (int i = 0; i < 3; i++) {
            // On question i the right answer is choice i, so this loop answers all three questions
            // correctly.
            TakeTestTest.tap(st, i);
            st.findViewById(R.id.button_next).performClick();
        }
        st.findViewById(R.id.button_finish).performClick();

        IQReport report = Robolectric.buildActivity(IQReport.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The title still asks for four tests even though one of them is finished.
        assertEquals("First you need to finish the following 4 tests", ((TextView) report.findViewById(R.id.title)).getText().toString());
        GridView grid = report.findViewById(R.id.test_list);
        assertEquals(4, grid.getChildCount());
        // score 1 * (1 + 0.1 * 90 / 90) = 1100; id 7: reference 500, scale 222 -> 100 + 15 * 600 / 222
        assertEquals("First score:\n 1100\n IQ score: 141", ((TextView) grid.getChildAt(0).findViewById(R.id.score)).getText().toString());
        assertEquals("Number networks", ((TextView) grid.getChildAt(3).findViewById(R.id.title)).getText().toString());
        assertEquals("score:?", ((TextView) grid.getChildAt(3).findViewById(R.id.score)).getText().toString());

        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent untried = shadowOf(report).getNextStartedActivity();
        assertEquals(ShowTestDes.class.getName(), untried.getComponent().getClassName());
        // Grid position 3 opens the description for group 9.
        assertEquals(9, untried.getIntExtra("testNumber", -1));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent tried = shadowOf(report).getNextStartedActivity();
        assertEquals(ShowTest.class.getName(), tried.getComponent().getClassName());
        assertEquals(0, tried.getIntExtra("testNumber", -1));
        // Opening a tried group from the report clears its stored choices before the new attempt.
        assertArrayEquals(new int[]{0, 0, 0}, QBook.testGroups[0].userChoices);
    }
}
