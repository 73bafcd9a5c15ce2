/*
 * Robolectric flows through GenTest2 for mental arithmetic, paper folding and the demo. Each flow
 * enters from its menu and plays a test through play(), then checks scoring, saved preferences,
 * the CSV log, review and the exit dialog. The helpers read GenTest2's static questions list by
 * reflection, find choice buttons by the id FIRST_CHOICE plus the choice index, and read button
 * colours from a ColorDrawable background. settle() waits for background AsyncTask work and drains
 * the main looper, so replies from one test cannot land in the next.
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (mental arithmetic), 11 (paper folding), 12 (demo test) and 19 (ads) through GenTest2. */
@RunWith(RobolectricTestRunner.class)
public class GenTest2FlowTest {
    /**
     * GREEN, PINK and YELLOW are the backgrounds the tests expect on choice buttons; colour()
     * gives 0 for a button without a ColorDrawable.
     */
    private static final int FIRST_CHOICE = 2973, GREEN = 0xFF90EE90, PINK = 0xFFFFB6C1, YELLOW = 0xFFFFFFE0;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        QBook.userIdLastDigit = 0;
    }

    @Test
    public void mentalArithmeticFromTheListWithReviewAndExitDialog() throws Exception {
        MentalArtTestList list = Robolectric.buildActivity(MentalArtTestList.class).setup().get();
        int[] buttons = {R.id.button_addition, R.id.button_subtraction, R.id.button_multiplication,
                R.id.button_division, R.id.button_all_four};
        Intent intent = null;
        // Each of the five buttons must start GenTest2 with testTypeID 2 and its own testTypeSubID
        // from 0 to 4. The last intent, for all four operations, is the one that is played.
        for (int sub = 0; sub < 5; sub++) {
            list.findViewById(buttons[sub]).performClick();
            intent = shadowOf(list).getNextStartedActivity();
            assertEquals(GenTest2.class.getName() + " 2 " + sub, intent.getComponent().getClassName()
                    + " " + intent.getIntExtra("testTypeID", -1) + " " + intent.getIntExtra("testTypeSubID", -1));
        }
        GenTest2 test = Robolectric.buildActivity(GenTest2.class, intent).setup().get();
        // This test has no instruction page, unlike paper folding.
        assertEquals(View.GONE, test.findViewById(R.id.more_instruction).getVisibility());
        // A wrong first answer is held at 0; the right one then counts in full.
        int score = play(test, "Mental arithmetic", "MART_T120_4", false, 6, 120);
        assertTrue(score > 0);
        SharedPreferences prefs = test.getSharedPreferences("GenTest", 0);
        // A wrong answer lowers the difficulty, never below 0; a right one raises it by 0.3.
        assertEquals(0.3f, prefs.getFloat("mDifficultyMART_T120_4", -1), 1e-6);

        test.findViewById(R.id.button_view_answers).performClick();
        for (int n = 0; n < 3; n++) {
            assertEquals("Mental arithmetic: " + (n + 1), test.getTitle().toString());
            IqQuestion q = questions().get(n);
            // The expected score is picked by n: question 1 was answered wrong (scoreWrong),
            // question 2 right (scoreRight), and question 3 was left unanswered (0).
            assertEquals("score: " + new int[]{q.scoreWrong, q.scoreRight, 0}[n], text(test, R.id.text_view_score));
            assertEquals(GREEN, colour(test, q.answerIndex));
            // The choice after the answer was the wrong pick on question 1 (PINK), is plain on
            // question 2 (0) and is YELLOW on the unanswered question 3.
            assertEquals(new int[]{PINK, 0, YELLOW}[n], colour(test, (q.answerIndex + 1) % 6));
            test.findViewById(R.id.button_next).performClick();
        }
        // Next on the last question stays on question 3.
        assertEquals("Mental arithmetic: 3", test.getTitle().toString());
        test.findViewById(R.id.button_previous).performClick();
        assertEquals("Mental arithmetic: 2", test.getTitle().toString());
        back(test);
        assertEquals("Mental arithmetic", test.getTitle().toString());

        test.findViewById(R.id.button_start).performClick();
        exitDialog(test, AlertDialog.BUTTON_NEGATIVE, "Resume");
        assertTrue(test.getTitle().toString().startsWith("Time: "));
        exitDialog(test, AlertDialog.BUTTON_POSITIVE, "Exit");
        assertEquals("Mental arithmetic", test.getTitle().toString());
        // Exit leaves the run count at the 1 recorded by play(). Exit and score then adds a run
        // scored 0, and the best score keeps the played value.
        assertEquals(1, prefs.getInt("mNRunGenTestMART_T120_4", 0));
        test.findViewById(R.id.button_start).performClick();
        exitDialog(test, AlertDialog.BUTTON_NEUTRAL, "Exit and score");
        // Waits for background work before the preferences are read.
        settle();
        assertEquals(2, prefs.getInt("mNRunGenTestMART_T120_4", 0));
        assertEquals(0, prefs.getInt("mScoreLastMART_T120_4", -1));
        assertEquals(score, prefs.getInt("mScoreBestMART_T120_4", -1));
        backToMenu(test, MentalArtTestList.class);
    }

    @Test
    public void paperFoldingFromFirstPageWithItsInstructionPage() throws Exception {
        FirstPage first = Robolectric.buildActivity(FirstPage.class).setup().get();
        first.findViewById(R.id.paper_folding).performClick();
        GenTest2 test = Robolectric.buildActivity(GenTest2.class,
                shadowOf(first).getNextStartedActivity()).setup().get();

        test.findViewById(R.id.more_instruction).performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(page.isShowing());
        WebView web = page.findViewById(R.id.test_desc_dialog_html);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>Paper folding</h3>"));
        page.dismiss();

        // Here the first answer is right and the second wrong, and the test expects a final score
        // of 1.
        assertEquals(1, play(test, "Paper folding", "PF_4", true, 4, 120));
        backToMenu(test, FirstPage.class);
    }

    @Test
    public void demoTestFromAnIntent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenTest2.class)
                .putExtra("testTypeID", 0);
        GenTest2 test = Robolectric.buildActivity(GenTest2.class, intent).setup().get();
        assertEquals(0, play(test, "Demo", "DEMO__0", true, 4, 61));
        // The demo starts at difficulty 2; one right and one wrong answer bring it back there.
        assertEquals(2.0f, test.getSharedPreferences("GenTest", 0).getFloat("mDifficultyDEMO__0", -1), 0);
        backToMenu(test, FirstPage.class);
    }

    @Test
    public void aTestRecreatedMidwayKeepsOneClock() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenTest2.class)
                .putExtra("testTypeID", 0);
        ActivityController<GenTest2> controller = Robolectric.buildActivity(GenTest2.class, intent).setup();
        settle();
        controller.get().findViewById(R.id.button_start).performClick();
        // The activity is rebuilt while the clock is running. If the old instance kept ticking
        // alongside the new one, the time would drop twice as fast.
        controller.recreate();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // About 9 of the demo's 61 seconds have gone (a tick takes 115 ms here), not twice that.
        String title = controller.get().getTitle().toString();
        assertTrue(title, title.startsWith("Time: 0:5"));
    }

    @Test
    public void questionTextIsSizedToItsBitmap() {
        IqQuestion q = new IqQuestion(2, 4, 2.0);
        q.answerText = "123456 * 654321 + 987654 - 456789 ";
        Bitmap b = q.renderQuestion();
        // Finds the rightmost column holding any non-transparent pixel. It must lie inside the
        // bitmap with more than a 5-pixel margin, so the text is neither empty nor clipped at the
        // right edge.
        int lastInk = -1;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.alpha(b.getPixel(x, y)) != 0) lastInk = x;
        assertTrue(lastInk + " of " + b.getWidth(), lastInk > 0 && lastInk < b.getWidth() - 5); // not cut off
    }

    /** Starts the test, answers one question right and one wrong, leaves the third to the clock. */
    private int play(GenTest2 test, String title, String key, boolean rightFirst, int choices,
                     int seconds) throws Exception {
        settle();
        assertEquals(title, test.getTitle().toString());
        assertEquals("Not tried!", text(test, R.id.text_view_user_score));
        test.findViewById(R.id.button_start).performClick();
        // Minutes, then seconds padded to two digits: 120 gives 2:00, and 61 gives 1:01.
        assertEquals(String.format("Time: %d:%02d, score:0", seconds / 60, seconds % 60),
                test.getTitle().toString());
        int score = 0;
        for (int n = 0; n < 2; n++) {
            IqQuestion q = questions().get(n);
            assertNotNull(((ImageView) ((ViewGroup) test.findViewById(R.id.question_wrapper)).getChildAt(0)).getDrawable());
            ViewGroup grid = test.findViewById(R.id.button_wrapper);
            assertEquals(choices, grid.getChildCount());
            for (int i = 0; i < choices; i++) { // sized from the start layout's measured height
                assertTrue(grid.getChildAt(i).getLayoutParams().height > 0);
                assertNotNull(((ImageButton) grid.getChildAt(i)).getDrawable());
            }
            // For kind 2 (arithmetic), the marked answer must equal the expression as evaluated by
            // solve().
            if (q.kind == 2) assertEquals(solve(q.answerText), q.choices[q.answerIndex]);
            boolean right = (n == 0) == rightFirst;
            // The wrong pick is the choice after the answer, wrapping around at the choice count.
            int pick = right ? q.answerIndex : (q.answerIndex + 1) % choices;
            test.findViewById(FIRST_CHOICE + pick).performClick();
            assertEquals(right ? GREEN : PINK, colour(test, pick));
            // The expected running score is clamped at 0, as the app's score is.
            score = Math.max(0, score + (right ? q.scoreRight : q.scoreWrong));
            // The 600 ms idle lets the app react to the pick before the title is read; after two
            // answers the list holds three questions.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(test.getTitle().toString(), test.getTitle().toString().endsWith(", score:" + score));
        }
        assertEquals(3, questions().size());
        // The clock ends the test (under Robolectric each 100 ms tick takes 115 ms: a frame per title).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * seconds));
        settle();
        assertEquals(title, test.getTitle().toString());
        assertTrue(text(test, R.id.text_view_user_score).startsWith("Last score: " + score + "\n"));
        // chosenIndex -1 shows that the third question was never answered.
        assertEquals(-1, questions().get(2).chosenIndex);
        SharedPreferences prefs = test.getSharedPreferences("GenTest", 0);
        // After a single run, the mean equals that run's score.
        assertEquals("1 " + score + " " + (float) score, prefs.getInt("mNRunGenTest" + key, 0) + " "
                + prefs.getInt("mScoreLast" + key, -1) + " " + prefs.getFloat("mScoreMean" + key, -1));
        List<String> log = Files.readAllLines(test.getFileStreamPath("Log" + key + ".csv").toPath());
        // A header plus one row for the single run; the score is the row's third comma-separated
        // field.
        assertEquals(2, log.size());
        assertEquals("UTIME,DATE,SCORE,AVERAGE SCORE,STD SCORE", log.get(0));
        assertEquals(String.valueOf(score), log.get(1).split(",")[2]);
        return score;
    }

    /** Back on the start screen: the stand-in ad never loads, so the menu opens. */
    private static void backToMenu(GenTest2 test, Class<? extends Activity> menu) {
        back(test);
        assertEquals(menu.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }

    private static void exitDialog(GenTest2 test, int button, String label) {
        back(test);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume/Exit?", shadowOf(dialog).getTitle().toString());
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static void back(GenTest2 test) {
        // onKeyDown is called directly with a Back key-down event, not dispatched through the
        // window.
        test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Waits for the result submission's reply, so it cannot land in a later test. */
    private static void settle() throws InterruptedException {
        // The cast relies on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor; an active
        // count of 0 means no background task is still running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.await("server replies", () -> pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<IqQuestion> questions() throws Exception {
        Field field = GenTest2.class.getDeclaredField("questions");
        field.setAccessible(true);
        // questions is static, so get(null) reads it without an instance.
        return (ArrayList<IqQuestion>) field.get(null);
    }

    private static int solve(String expression) {
        // Expects "a op b" separated by single spaces. Division must be exact, or the assertion
        // fails.
        String[] t = expression.split(" ");
        int a = Integer.parseInt(t[0]), b = Integer.parseInt(t[2]);
        switch (t[1]) {
            case "+": return a + b;
            case "-": return a - b;
            case "*": return a * b;
            default: assertEquals(0, a % b); return a / b;
        }
    }

    private static int colour(Activity test, int choice) {
        View button = test.findViewById(FIRST_CHOICE + choice);
        return button.getBackground() instanceof ColorDrawable ? ((ColorDrawable) button.getBackground()).getColor() : 0;
    }

    private static String text(Activity test, int id) {
        return ((TextView) test.findViewById(id)).getText().toString();
    }
}
