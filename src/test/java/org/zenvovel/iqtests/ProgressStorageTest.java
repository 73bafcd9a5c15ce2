/*
 * Gives every saved field of group 5 a distinct value, pauses FirstPage so the progress is written
 * to userRecord4, then resets the app and relaunches. The relaunch must build a new group object
 * that holds the same values, while group 4 keeps its untouched state.
 */
package org.zenvovel.iqtests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** Job 17: a screen's onPause saves the progress to userRecord4; a fresh launch restores it. */
@RunWith(RobolectricTestRunner.class)
public class ProgressStorageTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @Test
    public void pauseSavesAndFreshLaunchRestoresProgress() {
        ActivityController<FirstPage> launch = Robolectric.buildActivity(FirstPage.class).setup();
        TestGroup g = QBook.testGroups[5];
        g.currentTest = 2;
        g.finishCount = 3;
        g.lastCorrect = 1;
        g.totalAttempts = 4;
        g.bestAttempts = 2;
        // Each field gets a different value, so two fields swapped in the stored record would fail
        // the checks.
        g.userChoices = new int[]{1, 2, 0};
        g.firstChoices = new int[]{2, 0, 1};
        g.timeLeft = 40;
        g.firstTimeSpent = 50;
        g.submitted = 1;
        g.finished = 60;
        g.timeSpentPerQuestion = new int[]{5, 6, 7};
        g.times = new int[]{1, 2, 3};
        g.starts = new int[]{4, 5, 6};
        launch.pause();
        assertTrue(launch.get().getFileStreamPath("userRecord4").exists());

        // The relaunch after the reset builds new group objects, so the values can only come from
        // the stored file.
        TestSupport.resetApp();
        Robolectric.buildActivity(FirstPage.class).setup();
        TestGroup r = QBook.testGroups[5];
        assertNotSame(g, r);
        assertEquals(g.id, r.id);
        assertArrayEquals(new int[]{2, 3, 1, 4, 2, 40, 50, 1, 60},
                new int[]{r.currentTest, r.finishCount, r.lastCorrect, r.totalAttempts, r.bestAttempts,
                        r.timeLeft, r.firstTimeSpent, r.submitted, r.finished});
        assertArrayEquals(g.userChoices, r.userChoices);
        assertArrayEquals(g.firstChoices, r.firstChoices);
        assertArrayEquals(g.timeSpentPerQuestion, r.timeSpentPerQuestion);
        assertArrayEquals(g.times, r.times);
        assertArrayEquals(g.starts, r.starts);
        // Group 4 must still have no finishes, showing that group 5's values did not spill into
        // its neighbour.
        assertEquals(0, QBook.testGroups[4].finishCount);
    }
}
