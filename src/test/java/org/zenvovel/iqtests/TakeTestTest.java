/*
 * Plays test groups in ShowTest under Robolectric and checks both what the screen shows and what
 * each step writes into the group held in QBook.testGroups. Helpers open a group by index, tap a
 * grid choice, read the question title and text, swipe across the screen and read a choice's
 * background colour. Advancing the looper's clock drives the countdown. The first test walks a
 * text group from the first answer to finish, and the second lets a figure group's time run out.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: taking a test group in ShowTest. */
@RunWith(RobolectricTestRunner.class)
public class TakeTestTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * Returns the activity already taken through create, start and resume; the extra testNumber is
     * the group's index in QBook.testGroups.
     */
    static ShowTest open(int group) {
        return start(group).get();
    }

    private static ActivityController<ShowTest> start(int group) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowTest.class).putExtra("testNumber", group);
        return Robolectric.buildActivity(ShowTest.class, i).setup();
    }

    static void tap(ShowTest st, int choice) {
        GridView grid = st.findViewById(R.id.choice_grid);
        // The child view is passed with the choice index as both position and id, and idle runs
        // what the click posted so the group and colours are updated before the next assertion.
        grid.performItemClick(grid.getChildAt(choice), choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(ShowTest st) {
        // Idling first puts a question change posted by a click or swipe on screen; the title and
        // text are joined by one space.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) st.findViewById(R.id.question_title)).getText() + " " + ((TextView) st.findViewById(R.id.question_text)).getText();
    }

    private static void swipe(ShowTest st, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A down, one move at the midpoint and an up within 100 ms at y = 300; as the test shows,
        // 600 to 100 moves forward and 100 to 600 moves back.
        st.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        st.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        st.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private static int background(ShowTest st, int choice) {
        // The cast assumes a plain colour background; any other drawable type throws
        // ClassCastException.
        return ((ColorDrawable) ((GridView) st.findViewById(R.id.choice_grid)).getChildAt(choice).getBackground()).getColor();
    }

    @Test
    public void answersMoveTickAndFinishToTheUserInfoForm() {
        ActivityController<ShowTest> screen = start(0);
        ShowTest st = screen.get();
        TestGroup g = QBook.testGroups[0];
        assertEquals("Question 1 of 3 Bird is to nest as bee is to ...", shown(st));
        assertEquals("1:30", st.getTitle().toString());
        assertEquals(View.GONE, st.findViewById(R.id.question_image).getVisibility());
        assertEquals(View.VISIBLE, st.findViewById(R.id.button_finish).getVisibility());
        assertEquals("sting", ((TextView) ((GridView) st.findViewById(R.id.choice_grid)).getChildAt(3).findViewById(R.id.text)).getText());

        tap(st, 0); // right
        assertEquals(1, g.userChoices[0]);
        // 0xffc8e6ff marks the chosen cell; unchosen cells are white, as question 2 shows.
        assertEquals(0xffc8e6ff, background(st, 0));
        // 3.5 s covers three whole ticks, so the title goes from 1:30 to 1:27 and the first
        // question is charged 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("1:27", st.getTitle().toString());
        assertEquals(3, g.timeSpentPerQuestion[0]);
        screen.pause(); // the clock stops while the screen is away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.resume();
        // 87 = 90 − 3, so the five paused seconds were not counted.
        assertEquals(87, g.timeLeft);

        st.findViewById(R.id.button_next).performClick();
        assertTrue(shown(st).startsWith("Question 2 of 3 Glove"));
        assertEquals(0xffffffff, background(st, 0));
        tap(st, 0); // wrong
        swipe(st, 600, 100);
        assertTrue(shown(st).startsWith("Question 3 of 3 Hot"));
        swipe(st, 100, 600);
        assertTrue(shown(st).startsWith("Question 2 of 3"));
        st.findViewById(R.id.button_previous).performClick();
        assertTrue(shown(st).startsWith("Question 1 of 3"));
        // Returning to question 1 shows its earlier answer still marked as chosen.
        assertEquals(0xffc8e6ff, background(st, 0));

        st.findViewById(R.id.button_finish).performClick();
        // Tap index 0 is stored as choice 1 for both answered questions and the unanswered third
        // stays 0; only one is right, so lastCorrect is 1, and the 3 s counted become
        // firstTimeSpent.
        assertArrayEquals(new int[]{1, 1, 0}, g.firstChoices);
        assertEquals(3, g.firstTimeSpent);
        assertEquals(1, g.finishCount);
        assertEquals(1, g.lastCorrect);
        assertEquals(1, g.finished);
        // Once the group is finished, timeLeft is back to the full 90 s.
        assertEquals(90, g.timeLeft);
        assertTrue(st.isFinishing());
        Intent next = shadowOf(st).getNextStartedActivity();
        assertEquals(uInfo.class.getName(), next.getComponent().getClassName());
        // Finishing opens the user-info form and passes the group index on to it.
        assertEquals(0, next.getIntExtra("testNumber", -1));
    }

    @Test
    public void figureQuestionIsCutIntoCellsAndTheClockEndsTheAttempt() {
        ShowTest st = open(1); // fig_201.png: the matrix above, four choices below
        shown(st);
        Bitmap question = ((BitmapDrawable) ((ImageView) st.findViewById(R.id.question_image)).getDrawable()).getBitmap();
        // The question image is 300 px high and each of the four choice cells is 150 px wide;
        // sampling each cell's centre at (75, 75) shows it was cut from the right part of the
        // figure.
        assertEquals(300, question.getHeight());
        GridView grid = st.findViewById(R.id.choice_grid);
        assertEquals(4, grid.getChildCount());
        int[] colours = {0xffdc2828, 0xff285adc, 0xff285adc, 0xff28a03c}; // red triangle, blue square, blue triangle, green circle
        for (int i = 0; i < 4; i++) {
            Bitmap cell = ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable()).getBitmap();
            assertEquals(150, cell.getWidth());
            assertEquals(colours[i], cell.getPixel(75, 75));
        }

        // each tick runs up to a frame (16 ms) late, so 120 ticks take a little over 120 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(st.isFinishing());
        assertEquals(1, QBook.testGroups[1].finishCount);
        // firstTimeSpent is the full 120 s limit because no answer ended the attempt earlier.
        assertEquals(120, QBook.testGroups[1].firstTimeSpent);
        assertEquals(uInfo.class.getName(), shadowOf(st).getNextStartedActivity().getComponent().getClassName());
    }
}
