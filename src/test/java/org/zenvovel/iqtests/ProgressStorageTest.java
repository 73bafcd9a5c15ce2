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
        g.maxScore = 3;
        g.minScore = 1;
        g.totalAttempts = 4;
        g.bestAttempts = 2;
        g.userChoices = new int[]{1, 2, 0};
        g.results = new int[]{2, 0, 1};
        g.originalTime = 40;
        g.timeSpent = 50;
        g.bestScore = 1;
        g.bestTime = 60;
        g.timeSpentPerQuestion = new int[]{5, 6, 7};
        g.times = new int[]{1, 2, 3};
        g.starts = new int[]{4, 5, 6};
        launch.pause();
        assertTrue(launch.get().getFileStreamPath("userRecord4").exists());

        TestSupport.resetApp();
        Robolectric.buildActivity(FirstPage.class).setup();
        TestGroup r = QBook.testGroups[5];
        assertNotSame(g, r);
        assertEquals(g.id, r.id);
        assertArrayEquals(new int[]{2, 3, 1, 4, 2, 40, 50, 1, 60},
                new int[]{r.currentTest, r.maxScore, r.minScore, r.totalAttempts, r.bestAttempts,
                        r.originalTime, r.timeSpent, r.bestScore, r.bestTime});
        assertArrayEquals(g.userChoices, r.userChoices);
        assertArrayEquals(g.results, r.results);
        assertArrayEquals(g.timeSpentPerQuestion, r.timeSpentPerQuestion);
        assertArrayEquals(g.times, r.times);
        assertArrayEquals(g.starts, r.starts);
        assertEquals(0, QBook.testGroups[4].maxScore);
    }
}
