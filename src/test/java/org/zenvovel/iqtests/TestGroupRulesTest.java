/*
 * Checks TestGroup's scoring, its next and previous moves in both view modes, and that writing it
 * to a Parcel and reading it back gives an equal copy. group() builds three questions by hand, so
 * the expected scores can be worked out from difficulty, choices and time alone. dump() prints
 * every public field by reflection, so the Parcel check needs no field list kept in step with
 * TestGroup.
 */
package org.zenvovel.iqtests;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** TestGroup's scoring, navigation and Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class TestGroupRulesTest {
    /** Three questions of difficulty 3 with 4 choices; the right answers are 1, 2, 3. */
    private static TestGroup group() {
        // The questions are filled in by hand after construction, so the constructor has to size
        // tests_complete to hold three of them.
        TestGroup g = new TestGroup("T", "icon", new String[]{"a", "b", "c"}, new String[]{"x"}, 5, 0, 0, new int[3]);
        for (int i = 0; i < 3; i++) {
            g.tests_complete[i] = new Question();
            g.tests_complete[i].difficulty = 3;
            g.tests_complete[i].correctAnswer = i + 1;
        }
        g.time = 100;
        return g;
    }

    @Test
    public void scoreCountsRightWrongWithPenaltyAndUnanswered() {
        TestGroup g = group();
        g.userChoices = new int[]{1, 3, 0};   // right +3, wrong -3/4, unanswered 0: 2.25 of 9
        g.lastTimeSpent = 60;                 // time factor 1 + 0.1 * |100 - 60| / 100
        assertEquals(0.25 * 1.04, g.lastAdjustedScore(), 1e-9);
        g.firstChoices = new int[]{2, 2, 3};       // wrong, right, right: 5.25 of 9
        g.firstTimeSpent = 130;
        // Time over the limit counts like time under it: |100 − 130| / 100 = 0.3 gives a factor of
        // 1.03.
        assertEquals(5.25 / 9 * 1.03, g.firstAdjustedScore(), 1e-9);
        // Two of the three userChoices are nonzero; every firstChoices entry is nonzero, so this
        // count follows userChoices.
        assertEquals(2, g.countAnswered());
    }

    @Test
    public void requestParamsCarryTheUsersEducationCode() {
        // userEduCode is static, so the value stays set for later tests in the same JVM unless
        // something resets it.
        QBook.userEduCode = "M";
        assertEquals("M", group().buildRequestParams().get("edu"));
    }

    @Test
    public void nextAndPreviousStayInsideTheTestsInBothModes() {
        TestGroup g = group();
        // Four steps from the first of three questions stop at the last one, index 2; next never
        // goes past it.
        for (int i = 0; i < 4; i++) g.next();
        assertEquals("2,0,2", g.currentTest + "," + g.reviewIndex + "," + g.currentPosition());
        g.previous();
        assertEquals(1, g.currentTest);
        g.viewMode = 1;                        // review moves reviewIndex only
        for (int i = 0; i < 4; i++) g.next();
        assertEquals("1,2,2", g.currentTest + "," + g.reviewIndex + "," + g.currentPosition());
        for (int i = 0; i < 4; i++) g.previous();
        // Four steps back from reviewIndex 2 stop at 0 while currentTest stays 1; currentPosition
        // follows reviewIndex in review mode and currentTest otherwise.
        assertEquals("1,0,0", g.currentTest + "," + g.reviewIndex + "," + g.currentPosition());
        g.viewMode = 0;
        for (int i = 0; i < 4; i++) g.previous();
        assertEquals("0,0,0", g.currentTest + "," + g.reviewIndex + "," + g.currentPosition());
    }

    /** Every public instance field, nested questions included. */
    private static String dump(Object o) throws IllegalAccessException {
        StringBuilder s = new StringBuilder();
        // Both dumps call getFields on the same class, so the fields are listed in the same order
        // and the two strings line up.
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Object v = f.get(o);
            s.append(f.getName()).append('=');
            // Object arrays are printed element by element, and Question elements are expanded
            // through dump so their fields are compared rather than their identities; a null
            // element prints as null.
            if (v instanceof Object[]) for (Object e : (Object[]) v) s.append(e instanceof Question ? dump(e) : e).append('|');
            else if (v instanceof int[]) s.append(Arrays.toString((int[]) v));
            else if (v instanceof Question.ChoiceSettings) s.append(dump(v));
            else s.append(v);
            s.append(';');
        }
        return s.toString();
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        TestGroup g = group();
        // Each field gets a distinct value, so a field that is dropped or swapped in writeToParcel
        // or CREATOR shows up in the comparison.
        g.id = 41; g.time = 42; g.timeLeft = 43; g.firstTimeSpent = 44; g.lastTimeSpent = 45;
        g.finished = 46; g.submitted = 47; g.subtitle = "sub"; g.category = "cat"; g.descFileName = "d.html";
        g.viewMode = 1; g.currentTest = 2; g.finishCount = 48; g.lastCorrect = 49; g.totalAttempts = 50;
        g.bestAttempts = 51; g.userChoices = new int[]{1, 2, 3}; g.firstChoices = new int[]{4, 5, 6};
        g.timeSpentPerQuestion = new int[]{7, 8, 9}; g.starts = new int[]{10, 11, 12}; g.times = new int[]{13, 14, 15};
        Question q = g.tests_complete[1];
        q.questionId = 61; q.text = "q"; q.imagePath = "i.png"; q.correctAnswer = 62; q.hint = "h"; q.answer = "an";
        q.tags = new String[]{"t1", "t2"}; q.subplotX = 63; q.subplotY = 64; q.subplotIndex = 65;
        q.answerSubplot = 66; q.subplotRemWhite = 67; q.subplotRemEdge = 68; q.choicesPerColumn = 69;
        q.choices.subplot = 70; q.choices.subplotX = 71; q.choices.subplotY = 72; q.choices.subplotRemWhite = 73;
        q.choices.subplotRemEdge = 74; q.choices.texts = new String[]{"c1", "c2"}; q.choices.count = 75;
        // A null question in tests_complete must also come back as null.
        g.tests_complete[2] = null;
        Parcel p = Parcel.obtain();
        g.writeToParcel(p, 0);
        // Reading starts again from 0 because createFromParcel reads from the parcel's current
        // position, which writing left at the end.
        p.setDataPosition(0);
        TestGroup back = TestGroup.CREATOR.createFromParcel(p);
        p.recycle();
        // Getting the same object back would make the dump comparison pass trivially, so a
        // distinct copy is required.
        assertNotSame(g, back);
        assertEquals(dump(g), dump(back));
    }
}
