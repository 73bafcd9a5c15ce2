/*
 * Robolectric tests that drive a paper-folding round of GenTest end to end: they open the
 * description, time and score a round, review its answers, take each exit from the back dialog,
 * and restore the review after the process is killed. The field g holds the activity under test
 * and must be set before any helper runs, since every helper reads views from it. The question on
 * screen is read by reflection from GenTest's static questions list, which outlives any one
 * activity in the same JVM. Time only moves when a test advances the main looper, so clock-driven
 * steps follow explicit idle calls.
 */
package org.zenvovel.iqtests;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenTestPaperFoldingTest {
    private GenTest g;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * The field is static, which is why get and set take null; it keeps its content across
     * activity instances until something clears it.
     */
    private static Field questions() throws Exception {
        Field f = GenTest.class.getDeclaredField("questions");
        f.setAccessible(true);
        return f;
    }

    /** The question on screen is the last of GenTest's question list. */
    private static CubeQuestion current() throws Exception {
        List<?> questions = (List<?>) questions().get(null);
        // size() - 1 needs at least one question, so a round must have been started before this is
        // called.
        return (CubeQuestion) questions.get(questions.size() - 1);
    }

    private int tapAndColour(int choice) {
        // Choice buttons have consecutive view ids, so choice k is looked up at the first button's
        // id plus k.
        View button = g.findViewById(2973 + choice);
        button.performClick();
        // The colour is read straight after the click, while the pressed button shows green for
        // right or pink for wrong; the cast needs the background to be a ColorDrawable at that
        // moment.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    private void back() {
        g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key only raises the exit dialog once queued main-thread work has run, so the
        // looper is idled before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void exitDialog(int button) {
        back();
        // The latest dialog is the one back() has just raised; in these tests negative resumes,
        // positive leaves without a score and neutral leaves and saves the score.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    @Test
    public void roundIsTimedSavedAndReviewed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenTest.class).putExtra("paperFoldingTestID", 2);
        // Every preference key and log file checked below carries the suffix PF_5 for this launch.
        g = Robolectric.buildActivity(GenTest.class, intent).setup().get();
        SharedPreferences prefs = g.getSharedPreferences("GenTest", 0);
        assertEquals("Not tried yet!", text(R.id.text_view_user_score));

        g.findViewById(R.id.more_instruction).performClick();
        AlertDialog sample = ShadowAlertDialog.getLatestAlertDialog();
        WebView html = sample.findViewById(R.id.test_desc_dialog_html);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.length() > 0);
        sample.dismiss();

        // Round 1: one right, one wrong, one question left to the clock.
        g.findViewById(R.id.button_start).performClick();
        // A positive height shows the choice buttons were sized when the round started.
        assertTrue(g.findViewById(2973).getLayoutParams().height > 0);
        CubeQuestion q = current();
        assertEquals(g.getColor(R.color.LightGreen), tapAndColour(q.answerIndex));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second off a two-minute clock gives 1:59, and a right answer is worth 2.
        assertEquals("  Time: 1:59, Score:2", g.getTitle().toString());
        q = current();
        // Adding 1 modulo count always picks a different choice and wraps at the end; with
        // answerIndex 3 and count 4 it taps choice 0.
        assertEquals(g.getColor(R.color.LightPink), tapAndColour((q.answerIndex + 1) % q.count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exitDialog(AlertDialog.BUTTON_NEGATIVE); // Resume
        // Running past the time limit ends the round with the third question unanswered, which
        // saves it: 2 for the right answer, -1 for the wrong one and 0 for the blank gives a score
        // of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CubeQuestion.timeLimit + 5));
        assertEquals(1, prefs.getInt("mNRunGenTestPF_5", 0));
        assertEquals(1, prefs.getInt("mScoreLastPF_5", 0));
        assertTrue(text(R.id.text_view_user_score).startsWith("Last score: 1"));
        List<String> csv = Files.readAllLines(new File(g.getFilesDir(), "LogPF_5.csv").toPath());
        // Line index 1 of the log holds the score 1 in its third comma-separated field.
        assertEquals("1", csv.get(1).split(",")[2]);

        // The review: right, wrong, unanswered.
        g.findViewById(R.id.button_view_answers).performClick();
        // The review pages through the questions in order, one per Next click.
        for (String score : new String[] {"Score: 2", "Score: -1", "Score: 0"}) {
            assertEquals(score, text(R.id.text_view_score));
            g.findViewById(R.id.button_next).performClick();
        }
        back();

        // Exit without score keeps the figures; exit and score saves the round.
        g.findViewById(R.id.button_start).performClick();
        // Leaving without a score must leave the run count at 1.
        exitDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("mNRunGenTestPF_5", 0));
        g.findViewById(R.id.button_start).performClick();
        tapAndColour(current().answerIndex);
        // One right answer, then leave and save: the run count rises to 2 and the last score
        // becomes 2.
        exitDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, prefs.getInt("mNRunGenTestPF_5", 0));
        assertEquals(2, prefs.getInt("mScoreLastPF_5", 0));

        // Clearing first makes sure the activity read afterwards is the one started by back.
        shadowOf(g).clearNextStartedActivities();
        back();
        assertEquals(FirstPage.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts a round and answers its first question; the answer's colour is showing. */
    private ActivityController<GenTest> answerFirstQuestion() throws Exception {
        // No extra is passed here, so the activity opens with whatever test it chooses by default.
        ActivityController<GenTest> controller = Robolectric.buildActivity(GenTest.class).setup();
        g = controller.get();
        g.findViewById(R.id.button_start).performClick();
        tapAndColour(current().answerIndex);
        return controller;
    }

    @Test
    public void pausesWhileAnAnswerShowsBuildOneNextQuestion() throws Exception {
        ActivityController<GenTest> controller = answerFirstQuestion();
        // Each pause and resume happens while the answer colour is still showing; the list must
        // end with only the answered question and one next question.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(2, ((List<?>) questions().get(null)).size());
    }

    @Test
    public void reviewIsRestoredAfterTheProcessWasKilled() throws Exception {
        ActivityController<GenTest> controller = answerFirstQuestion();
        exitDialog(AlertDialog.BUTTON_NEUTRAL);
        g.findViewById(R.id.button_view_answers).performClick();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain(); // the saved state as a new process reads it back
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // The class loader is passed so that the app's own parcelled types can be read back from
        // the bundle.
        state = parcel.readBundle(GenTest.class.getClassLoader());
        parcel.recycle();
        // Clearing the static list leaves the saved bundle as the only source the review can be
        // rebuilt from.
        questions().set(null, null);
        g = Robolectric.buildActivity(GenTest.class).setup(state).get();
        assertEquals("Score: 2", text(R.id.text_view_score));
    }
}
