/*
 * Checks that QBook.loadUserRecord restores TestGroup state from record files in the version 2, 3
 * and 4 layouts, and that computeScore turns a group's first or last answers into a scaled score.
 * Each test starts from TestSupport.resetApp and the groups loaded from the app's assets. write()
 * builds a record file in the requested layout, loadUserRecord reads it, and record() flattens the
 * restored fields so a whole group is compared in one assertion.
 */
package org.zenvovel.iqtests;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * QBook reads the older progress files (userRecord3, userRecord2) and scores a group. The
 * userRecord4 round trip is ProgressStorageTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class QBookRulesTest {
    /**
     * The application supplies the asset manager the groups load from and the private file area
     * where the userRecord files are written and read.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // Fresh groups give loadUserRecord the targets it fills by id; olderRecordFilesStillLoad
        // calls setUp again so the version 2 records land on groups the version 3 file has not
        // touched.
        QBook.loadTestGroups(ctx, ctx.getAssets());
    }

    /**
     * Scalars are joined with commas and each Arrays.toString bracket is its own separator, so
     * "1,19,0,4,2[1, 2, 3]" reads as currentTest, finishCount, lastCorrect, totalAttempts,
     * bestAttempts, then userChoices.
     */
    private static String record(TestGroup g) {
        return g.currentTest + "," + g.finishCount + "," + g.lastCorrect + "," + g.totalAttempts + "," + g.bestAttempts
                + Arrays.toString(g.userChoices) + Arrays.toString(g.firstChoices) + g.timeLeft + "," + g.firstTimeSpent
                + "," + g.submitted + "," + g.finished + Arrays.toString(g.timeSpentPerQuestion)
                + Arrays.toString(g.times) + Arrays.toString(g.starts);
    }

    /** Writes records in the layout loadUserRecord reads for that version. */
    private void write(int version, int... ids) throws IOException {
        ObjectOutputStream o = new ObjectOutputStream(ctx.openFileOutput("userRecord" + version, 0));
        o.writeInt(ids.length);
        for (int id : ids) {
            o.writeInt(id);
            // These five ints come back as the first five values of record(); the second is id %
            // 100 + 1, so 18 gives 19 and 1002 gives 3, which ties each restored group to its own
            // record.
            for (int v : new int[]{1, id % 100 + 1, 0, 4, 2}) o.writeInt(v);
            o.writeObject(new int[]{1, 2, 3});
            o.writeObject(new int[]{1, 0, 1});
            // Version 3 and later append eight ints; the first four reappear as timeLeft,
            // firstTimeSpent, submitted and finished, and the other four show nowhere in record().
            if (version >= 3) for (int v : new int[]{90, 45, 1, 40, 0, 0, 0, 0}) o.writeInt(v);
            // Only version 4 carries the three arrays that show as [6, 6, 6] in
            // recordOfAGroupNoLongerThereIsSkipped; after a version 3 file they stay [0, 0, 0].
            if (version >= 4) for (int k = 0; k < 3; k++) o.writeObject(new int[]{6, 6, 6});
        }
        o.close();
    }

    private static String loaded(int id) {
        // indexOfTest maps a group id to its position in testGroups, so this reads the group that
        // the record names.
        return record(QBook.testGroups[QBook.indexOfTest(id)]);
    }

    @Test
    public void olderRecordFilesStillLoad() throws IOException {
        write(3, 18, 1002);   // QBook.testGroups[2] and [4]
        QBook.loadUserRecord(ctx);
        assertEquals("1,19,0,4,2[1, 2, 3][1, 0, 1]90,45,1,40[0, 0, 0][0, 0, 0][0, 0, 0]", loaded(18));
        assertEquals("1,3,0,4,2[1, 2, 3][1, 0, 1]90,45,1,40[0, 0, 0][0, 0, 0][0, 0, 0]", loaded(1002));
        ctx.deleteFile("userRecord3");
        setUp();
        write(2, 7, 13);      // the version 2 layout ends after the two arrays
        QBook.loadUserRecord(ctx);
        // Without the version 3 ints, timeLeft still reads 90, while firstTimeSpent, submitted and
        // finished stay 0.
        assertEquals("1,8,0,4,2[1, 2, 3][1, 0, 1]90,0,0,0[0, 0, 0][0, 0, 0][0, 0, 0]", loaded(7));
        assertEquals("1,14,0,4,2[1, 2, 3][1, 0, 1]90,0,0,0[0, 0, 0][0, 0, 0][0, 0, 0]", loaded(13));
    }

    @Test
    public void recordOfAGroupNoLongerThereIsSkipped() throws IOException {
        // 4242 comes before 18, so the loader has to read past the unknown group's whole record to
        // stay aligned in the stream; group 18 still gets every field, including the version 4
        // arrays.
        write(4, 4242, 18);
        QBook.loadUserRecord(ctx);
        assertEquals("1,19,0,4,2[1, 2, 3][1, 0, 1]90,45,1,40[6, 6, 6][6, 6, 6][6, 6, 6]", loaded(18));
    }

    private static TestGroup scored(int id) {
        // Two questions of difficulty 1 whose right answers are 1 and 2; firstChoices {1, 2} gets
        // both right, with 50 spent of a time of 100.
        TestGroup g = new TestGroup("T", "", new String[]{"a", "b"}, new String[0], 1, 0, 0, new int[]{1, 0});
        for (int i = 0; i < 2; i++) {
            g.tests_complete[i] = new Question();
            g.tests_complete[i].difficulty = 1;
            g.tests_complete[i].correctAnswer = i + 1;
        }
        g.id = id;
        g.time = 100;
        g.firstChoices = new int[]{1, 2};
        g.firstTimeSpent = 50;
        return g;
    }

    @Test
    public void computeScoreFormula() {
        // id 18: reference 284, scale 200; 999 is not in testIds; 20's reference is 0
        QBook.testGroups = new TestGroup[]{scored(18), scored(999), scored(20)};
        // firstChoices all right, time factor 1.05: round(100 + 15 * (1050 - 284) / 200) = 157
        assertEquals(157, QBook.computeScore(18, 0));
        // userChoices half right, lastTimeSpent 0, factor 1.1: 100 + 15 * (550 - 284) / 200 = 119.95
        assertEquals(120, QBook.computeScore(18, 1));
        // An id with no reference gives 0 instead of a formula value.
        assertEquals(0, QBook.computeScore(999, 0));
        // A reference of 0 also gives 0, so the formula is not applied.
        assertEquals(0, QBook.computeScore(20, 0));
    }
}
