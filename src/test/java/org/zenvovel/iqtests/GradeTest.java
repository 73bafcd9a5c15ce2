/*
 * Covers the path after a test is finished: ShowTest's finish opens ShowGrade, a grid cell opens a
 * read-only review in ShowTest, and the grade screen leads on to the IQ report and back to
 * ShowTestList, where the same group starts a clean second attempt. State is shared through static
 * QBook fields and the TestGroup object, which the test reads directly between screens. Opening
 * and tapping are done by TakeTestTest's helpers. Each user choice is stored as the picked index
 * plus 1, with 0 for unanswered: a tap on choice 0 is stored as 1.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the grade after a finished test, its review of answers, and a second attempt. */
@RunWith(RobolectricTestRunner.class)
public class GradeTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    private static int background(ShowTest st, int choice) {
        // Choice colours are read from the background of each child view in the choice grid.
        return ((ColorDrawable) ((GridView) st.findViewById(R.id.choice_grid)).getChildAt(choice).getBackground()).getColor();
    }

    @Test
    public void gradeShowsCountsAndGridReviewsAnswersAndTheListStartsAgainClean() throws Exception {
        QBook.userInfoAsked = true; // the user-info form was filled on an earlier finish
        ShowTest st = TakeTestTest.open(0);
        TestGroup g = QBook.testGroups[0];
        TakeTestTest.tap(st, 0); // right
        st.findViewById(R.id.button_next).performClick();
        TakeTestTest.shown(st);
        TakeTestTest.tap(st, 0); // wrong; question 3 stays unanswered
        st.findViewById(R.id.button_finish).performClick();
        Intent toGrade = shadowOf(st).getNextStartedActivity();
        assertEquals(ShowGrade.class.getName(), toGrade.getComponent().getClassName());

        ShowGrade grade = Robolectric.buildActivity(ShowGrade.class, toGrade).setup().get();
        // Idling lets the grade screen's posted work run before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Analogies 1", ((TextView) grade.findViewById(R.id.grade_title)).getText().toString());
        // One right answer out of three questions shows as 1/3.
        assertEquals("Last score: 1/3", ((TextView) grade.findViewById(R.id.grade_score)).getText().toString());
        GridView cells = grade.findViewById(R.id.answer_grid);
        // The icons are expected in question order: right, wrong, unanswered.
        int[] icons = {R.drawable.ok_icon, R.drawable.nok_icon, R.drawable.unans_icon};
        for (int i = 0; i < 3; i++) {
            ImageView icon = cells.getChildAt(i).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The check is passed as a lambda so that it is evaluated again while the wait goes on.
        TestSupport.await("first result sent", () -> g.submitted == 1);

        // Position 1 is the second question, the one answered wrongly.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        ShowTest review = Robolectric.buildActivity(ShowTest.class, shadowOf(grade).getNextStartedActivity()).setup().get();
        assertTrue(TakeTestTest.shown(review).startsWith("Question 2 of 3 Glove"));
        // A review has no Finish button and shows the answer text.
        assertEquals(View.GONE, review.findViewById(R.id.button_finish).getVisibility());
        TextView answer = review.findViewById(R.id.answer_text);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(answer.getText().toString().contains("sock on the foot"));
        // Pink marks the pick the user made and green marks the right choice.
        assertEquals(0xffffbebe, background(review, 0)); // the wrong pick
        assertEquals(0xffbeffbe, background(review, 1)); // the right answer
        TakeTestTest.tap(review, 3);
        // A tap during the review, followed by five seconds, must change neither the stored
        // choice, still 1, nor the time left, still 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, g.userChoices[1]);
        assertEquals(90, g.timeLeft);

        review.findViewById(R.id.button_next).performClick();
        assertTrue(TakeTestTest.shown(review).startsWith("Question 3 of 3 Hot"));
        assertEquals(0xffbeffbe, background(review, 2));
        // Pale yellow on choice 0 marks a question that was never answered, next to the green
        // right answer.
        assertEquals(0xffffffcc, background(review, 0)); // unanswered

        grade.findViewById(R.id.button_iq_report).performClick();
        assertEquals(IQReport.class.getName(), shadowOf(grade).getNextStartedActivity().getComponent().getClassName());

        grade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent toList = shadowOf(grade).getNextStartedActivity();
        assertEquals(ShowTestList.class.getName(), toList.getComponent().getClassName());
        // Back from the grade screen starts ShowTestList and finishes the grade screen.
        assertTrue(grade.isFinishing());

        QBook.selectedCategory = 0; // the logical category
        ShowTestList list = Robolectric.buildActivity(ShowTestList.class, toList).setup().get();
        ListView groups = list.findViewById(R.id.testTitleListView);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Intent again = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowTest.class.getName(), again.getComponent().getClassName());
        ShowTest second = Robolectric.buildActivity(ShowTest.class, again).setup().get();
        assertTrue(TakeTestTest.shown(second).startsWith("Question 1 of 3"));
        // The new attempt starts with every choice cleared and a white background on the choices.
        assertArrayEquals(new int[]{0, 0, 0}, g.userChoices);
        assertEquals(View.VISIBLE, second.findViewById(R.id.button_finish).getVisibility());
        assertEquals(0xffffffff, background(second, 0));
        second.findViewById(R.id.button_finish).performClick();
        // Finishing the second attempt at once keeps the first attempt's choices, raises
        // finishCount to 2 and records 0 correct.
        assertArrayEquals(new int[]{1, 1, 0}, g.firstChoices); // the first attempt's answers are kept
        assertEquals(2, g.finishCount);
        assertEquals(0, g.lastCorrect);
    }
}
