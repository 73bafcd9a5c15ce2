/*
 * Runs one test group from the shared QBook.testGroups array, picked by the "testNumber" extra,
 * either while it is taken (viewMode 0) or in review. Position, choices, clock and counts are all
 * kept on the TestGroup object, and the activity only renders them. A main-looper Handler drives a
 * one-second clock, posted in onResume and removed in onPause, so it runs only while the screen is
 * in front. The buttons and swipes call the group's next() or previous() and then showQuestion().
 * finishTest() records the attempt, saves it and hands over to uInfo or ShowGrade.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the test group given by the "testNumber" extra (viewMode 0: clock, selectable choices,
 * finish), or reviews its questions from reviewIndex (any other viewMode: correct and wrong
 * choice marked, answer and hint shown).
 */
public class ShowTest extends AppCompatActivity {
    private int testIndex = 0;
    private final String tag = "ShowTest";
    private TestGroup currentTest;
    private MultiChoiceAdapter adapter;
    private ExpandableHeightGridView choiceGrid;
    private TextView titleTxt;
    private TextView questionTxt;
    private TextView answerTxt;
    private ImageView questionImage;
    private SwipeListener swipeListener;
    /**
     * The handler is bound to the main looper, so each clock tick runs on the UI thread and can
     * update the title directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Ticks once a second while the test is taken: one second less left, one more spent on the
     * question on screen. At 0 the attempt ends.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            currentTest.timeLeft--;
            // Each second is charged to the question at the group's currentTest index, so the
            // per-question times add up to how long the clock ran.
            currentTest.timeSpentPerQuestion[currentTest.currentTest]++;
            showTime();
            // At 0 the clock is not posted again. finishTest() also removes any pending tick and
            // returns early once the activity is finishing.
            if (currentTest.timeLeft <= 0) finishTest();
            else handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_test);

        // The static array may be null after a process restart, so it is reloaded before being
        // indexed.
        if (QBook.testGroups == null) {
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), assetManager);
            if (QBook.DEBUG) Log.d(tag, "TestGroup was null in ShowTest, reloaded");
        }

        testIndex = getIntent().getIntExtra("testNumber", testIndex);
        currentTest = QBook.testGroups[testIndex];

        titleTxt = (TextView) findViewById(R.id.question_title);
        questionTxt = (TextView) findViewById(R.id.question_text);
        answerTxt = (TextView) findViewById(R.id.answer_text);
        questionImage = (ImageView) findViewById(R.id.question_image);
        choiceGrid = (ExpandableHeightGridView) findViewById(R.id.choice_grid);
        choiceGrid.setExpanded(true);
        adapter = new MultiChoiceAdapter(this);
        choiceGrid.setAdapter(adapter);

        choiceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are recorded only while the test is taken and are ignored in review. The
                // position is stored plus one, because 0 in userChoices means unanswered.
                if (currentTest.viewMode == 0) {
                    currentTest.userChoices[currentTest.currentTest] = position + 1;
                    adapter.selectChoice(position);
                }
            }
        });
        findViewById(R.id.button_previous).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentTest.previous();
                showQuestion();
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentTest.next();
                showQuestion();
            }
        });
        View finishBtn = findViewById(R.id.button_finish);
        // In review the button is hidden and the clock never starts, so finishTest() is reached
        // only while taking the test.
        finishBtn.setVisibility(currentTest.viewMode == 0 ? View.VISIBLE : View.GONE);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishTest();
            }
        });
        // A left swipe moves forward and a right swipe moves back, the same as the Next and
        // Previous buttons.
        swipeListener = new SwipeListener(this) {
            @Override
            public void onSwipeLeft() {
                currentTest.next();
                showQuestion();
            }

            @Override
            public void onSwipeRight() {
                currentTest.previous();
                showQuestion();
            }
        };

        showQuestion();
    }

    /**
     * Every touch also goes to the swipe detector, so a swipe anywhere on the screen moves between
     * questions while taps still reach the choices and buttons.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener gets a null view, so it may only use the event. Its return value is
        // ignored, so taps still reach the views through super.
        swipeListener.onTouch(null, ev);
        return super.dispatchTouchEvent(ev);
    }

    private void showTime() {
        // Minutes, then seconds padded to two digits: timeLeft 90 gives 1:30, and 5 gives 0:05.
        setTitle(String.format("%d:%02d", currentTest.timeLeft / 60, currentTest.timeLeft % 60));
    }

    /**
     * Shows the question at currentPosition(): its number, text, the cell of its image, and the
     * choices, cut from the image's choices cell or given as texts (userChoices is 1-based, the
     * adapter's positions 0-based).
     */
    private void showQuestion() {
        // pos indexes tests_complete for the question and userChoices for its stored answer.
        int pos = currentTest.currentPosition();
        Question q = currentTest.tests_complete[pos];
        boolean review = currentTest.viewMode != 0;

        titleTxt.setText(getString(R.string.Question_X_of_Y, pos + 1, currentTest.tests.length));
        questionTxt.setText(Html.fromHtml(q.text));

        // Questions with an empty imagePath pass a null bitmap on to TestUtil, and a null cell
        // hides the image view.
        Bitmap bmp = q.imagePath.length() > 0 ? TestUtil.loadBitmap(getAssets(), q.imagePath) : null;
        // The question's picture is cut from the image with getSubplot, using the subplotX by
        // subplotY grid and subplotIndex, then cropped by subplotRemEdge. trimBlank runs only when
        // subplotRemWhite is nonzero.
        Bitmap cell = TestUtil.cropInset(TestUtil.getSubplot(bmp, q.subplotX, q.subplotY, q.subplotIndex), q.subplotRemEdge);
        if (q.subplotRemWhite != 0) cell = TestUtil.trimBlank(cell);
        questionImage.setImageBitmap(cell);
        questionImage.setVisibility(cell == null ? View.GONE : View.VISIBLE);

        Bitmap choicesBmp = TestUtil.getSubplot(bmp, q.subplotX, q.subplotY, q.choices.subplot);
        // With no choices image, the column count is the choice count divided by choicesPerColumn,
        // rounded up, with choicesPerColumn taken as at least 1. Example: 6 choices and 4 per
        // column give (6 + 3) / 4 = 2 columns, while choicesPerColumn 0 gives 6 columns.
        int columns = choicesBmp != null ? q.choices.subplotX
                : (q.choices.count + Math.max(1, q.choicesPerColumn) - 1) / Math.max(1, q.choicesPerColumn);
        choiceGrid.setNumColumns(columns);
        // Each column gets its share of the screen width, less 24 pixels. Example: 1080 px over 4
        // columns gives 270 - 24 = 246.
        adapter.imageWidth = getResources().getDisplayMetrics().widthPixels / columns - 24;
        // The height keeps the aspect ratio of one cell of a choices image split into subplotX
        // columns and subplotY rows. Example: a 400x200 image split 4x2 at width 246 gives
        // 246*200*4 / (400*2) = 246.
        if (choicesBmp != null)
            adapter.imageHeight = (int) ((double) adapter.imageWidth * choicesBmp.getHeight() * q.choices.subplotX
                    / (choicesBmp.getWidth() * q.choices.subplotY));

        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < q.choices.count; i++) indices.add(i);
        // An unanswered 0 becomes -1 here, which matches no adapter position.
        int choice = currentTest.userChoices[pos] - 1;
        // In review the adapter gets the 0-based correct and chosen indices; a right answer makes
        // them equal.
        adapter.answerState = review ? 1 : 0;
        adapter.correctIndex = q.correctAnswer - 1;
        adapter.wrongIndex = choice;
        adapter.setData(choicesBmp, q, choice, 1.0, indices);

        answerTxt.setVisibility(review ? View.VISIBLE : View.GONE);
        // The hint is added on a new line only when it is not empty.
        if (review) answerTxt.setText(Html.fromHtml(q.answer + (q.hint.length() > 0 ? "<br>" + q.hint : "")));
    }

    /**
     * Ends the attempt: the first finish fills firstChoices and firstTimeSpent, every finish fills
     * lastTimeSpent, finishCount, lastCorrect (correct answers) and finished; the clock is reset
     * for the next attempt. Opens uInfo if the user was never asked, else ShowGrade.
     */
    private void finishTest() {
        // The clock and the Finish button can both call this method. Once the activity is
        // finishing, a second call would count the attempt twice.
        if (isFinishing()) return;
        handler.removeCallbacks(clock);
        // Time spent is the full time less what is left. Example: time 90 with timeLeft 25 gives
        // 65.
        int spent = currentTest.time - currentTest.timeLeft;
        if (currentTest.finishCount == 0) {
            // clone() copies the array, so later changes to userChoices leave firstChoices as it
            // was.
            currentTest.firstChoices = currentTest.userChoices.clone();
            currentTest.firstTimeSpent = spent;
        }
        currentTest.lastTimeSpent = spent;
        currentTest.finishCount++;
        int correct = 0;
        // Unanswered questions hold 0, which never equals a 1-based correctAnswer, so they count
        // as wrong.
        for (int i = 0; i < currentTest.userChoices.length; i++)
            if (currentTest.userChoices[i] == currentTest.tests_complete[i].correctAnswer) correct++;
        currentTest.lastCorrect = correct;
        currentTest.finished = 1;
        // Only the clock is reset for the next attempt; userChoices keep their values.
        currentTest.timeLeft = currentTest.time;
        // The result is saved before this screen hands over to the next one.
        QBook.saveUserRecord(getApplicationContext());

        // The same testNumber is passed on, so the next screen opens this group.
        Intent intent = new Intent(ShowTest.this, QBook.userInfoAsked ? ShowGrade.class : uInfo.class);
        intent.putExtra("testNumber", testIndex);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clock runs only while the test is taken. showTime() fills in the title at once
        // instead of waiting for the first tick.
        if (currentTest.viewMode == 0) {
            showTime();
            handler.postDelayed(clock, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending tick stops time while the screen is hidden, and keeps the next
        // onResume from posting a second clock.
        handler.removeCallbacks(clock);
        QBook.saveUserRecord(getApplicationContext());
    }
}
