/*
 * Runs a timed paper-folding test. A start screen shows the stored score statistics. A round then
 * builds one CubeQuestion after another until a tick countdown runs out, and an answer screen lets
 * the user step back through that round's questions. Each change of the state field (0 start, 1
 * running, 2 answers, 3 exit without score) swaps the content view and decides what onCreate and
 * the back handling do. Two Runnables posted on one Handler drive a round: the test timer ticks
 * while a question is open, and a tap stops it and starts the question timer, whose expiry builds
 * the next question and restarts the test timer. finishTest folds the round score into the running
 * mean, variance and best, persists them in SharedPreferences and a CSV log, and posts a form on a
 * background task whose reply is kept as population statistics in static fields.
 */
package org.zenvovel.iqtests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class GenTest extends AppCompatActivity {

    /**
     * Static, so the list outlives a single activity instance within the process. During a round
     * its last element is always the question on screen. Start clears it, and onSaveInstanceState
     * parcels it.
     */
    private static ArrayList<CubeQuestion> questions;
    /**
     * Both wrappers are looked up again after every setContentView, because each layout inflates
     * its own views with these ids.
     */
    RelativeLayout questionWrapper;
    RelativeLayout buttonWrapper;
    private LinearLayout startLayout;
    private ProgressBar progressBar;
    /**
     * Read from the "paperFoldingTestID" intent extra, with 1 as the default. The value 1 selects
     * key PF_4, and any other value selects PF_5.
     */
    private int testId = 0;
    /**
     * Sum of scoreRight or scoreWrong over the round's taps. After a wrong tap it is clamped at
     * zero.
     */
    private int score = 0;
    /**
     * Index of the question shown on the answer screen. The next and previous buttons keep it
     * within 0 to size-1.
     */
    private int questionIndex = 0;
    private int state = 0; // 0: startup page,  1: running, 2: answer page, 3: exit without score

    /**
     * Decremented once per test-timer tick and reset only when Start is pressed. The test timer is
     * stopped while an answer is shown, so that delay does not use up round time.
     */
    private int testTimeLeft = 60;  // in seconds
    /**
     * Set to questionSeconds on each tap. It counts down the delay during which the tapped choice
     * stays coloured.
     */
    private int questionTimeLeft = 4; // in seconds

    private int debugTimeLimit = 30;
    /**
     * With tickDelayMillis at 1000, the first tick sees 1, posts and decrements. The tick one
     * second later sees 0 and builds the next question, so an answer stays visible for about one
     * second.
     */
    private int questionSeconds = 1;
    /**
     * Both running flags are put back to true by onPause after stopping, so that onResume knows
     * which timer to restart.
     */
    private Boolean testTimerRunning = false;
    private Boolean questionTimerRunning = false;
    /**
     * Period between ticks for both the test timer and the question timer.
     */
    public int tickDelayMillis = 1000;

    /**
     * Created in onCreate on the main thread, so the tick runnables run on the UI thread and can
     * update views and the title.
     */
    private Handler timerHandler;
    private Boolean finished = false;
    /**
     * Static so that the static buildSubmitParams can read it without an activity instance.
     */
    private static int lastScore = 0;

    private double scoreMean = 0.0;
    /**
     * Kept as a variance. Its square root is shown on the start screen and logged as STD SCORE.
     */
    private double scoreVariance = 4.0;
    private int bestScore = 0;
    private int selectedAnswer = -1;
    /**
     * Number of finished rounds, persisted per testKey. The start screen shows statistics once it
     * is above 0, and enables the history button once it is above 4.
     */
    private int runCount = 0;
    /**
     * Suffix of every preference key and of the CSV name. It is also sent as testID in the score
     * submission.
     */
    private static String testKey = "";
    /**
     * Name of a file in the app's private files directory, written with openFileOutput. It is
     * "Log" + testKey + ".csv".
     */
    private String csvFileName = "";
    private Boolean firstRun = true;
    /**
     * Guards finishTest so that each round is recorded once. showStartScreen resets it for the
     * next round.
     */
    private Boolean resultSaved = false;
    /**
     * The population fields are static so that the static ScoreSubmitTask can set them. onCreate
     * loads them from preferences, and handleResponse overwrites them when a reply arrives.
     */
    private static float populationMean = 0;
    private static float populationVariance = 0;
    private static int serverRx = 0;
    private static int populationCount = 0;
    private static int showPopulationStat = 0;

    /**
     * Filled by the start layout's global layout listener. cellHeight uses half of it, so it stays
     * 0 until the start screen has been laid out once.
     */
    private static int layoutHeight = 0;
    private static int layoutWidth = 0;
    /**
     * Reset to a single space at the start of each round. It is sent as "results" and is part of
     * the submission digest.
     */
    private static String resultsText = "test";

    /**
     * Copy of score taken when the round is finished. It feeds the best, mean and variance
     * updates.
     */
    private int roundScore;
    /**
     * These sizes are defaults only. onCreate recomputes them all from the display width.
     */
    private int fontSizeLarge = 26;
    private int fontSizeMedium = 20;
    private int fontSizeSmall = 16;
    private int marginX = 8;
    private int marginY = 8;
    private int cellPadding = 8;
    private int smallPadding = 4;
    private int smallMargin = 4;
    private int imagePadding = 4;

    /**
     * Choice buttons get the ids baseViewId + index. The layout rules and the tap handler find
     * sibling buttons through these ids, so no other view in the same hierarchy may use these ids.
     */
    private int baseViewId = 2973;

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Splits the display width into equal columns after removing the wrapper padding and both
     * margins of each column. Example: width 1440, padding 0, margin 8 and 2 columns give (1440 -
     * 0 - 16*2) / 2 = 704.
     */
    private int cellWidth(int columns, int margin, int buttonWrapperPadding) {
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int screenWidth = size.x;
    return (((screenWidth - (2 * buttonWrapperPadding)) - (2 * margin) * columns) / columns);
}

    /**
     * The button tray is taken as half the measured start layout height. Example: layoutHeight
     * 2000, 2 rows, margin 8 and padding 0 give (1000 - 0 - 32) / 2 = 484.
     */
    private int cellHeight(int cellRows, int margin, int buttonWrapperPadding) {
        int traySize = layoutHeight/2;
        return ((traySize-(2*buttonWrapperPadding)-(2*margin)*cellRows)/cellRows);
    }

    /**
     * showStartScreen passes the population mean, the population variance and the user's own mean,
     * in that order, together with a fixed label.
     */
    private String spatialAbilityText(double score, double sd, double nBack) {
        String abilityLevel = TestUtil.getAbilityMessage(getApplicationContext(), "Spatial ability", score, sd, nBack);
        return abilityLevel;
    }

    // converts an array into a comma-separated values
    private String joinCsv(String[] inputValues) {
        // No quoting is added, so each value is written as is. For example {"a","b","c"} gives
        // "a,b,c", and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inputValues.length; ++i) {
            sb.append(inputValues[i]);
            if (i != inputValues.length - 1)
                sb.append(',');
        }
        return sb.toString();
    }

    /**
     * MODE_PRIVATE replaces any existing content of the file. An IOException is only logged in
     * debug builds, so the caller never learns that a write failed.
     */
    private void writeFile(Context context, String fileName, String sBody) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(sBody);
            outputStreamWriter.close();
        } catch (IOException e) {
            if (QBook.DEBUG) Log.d("GenTest", "File write failed: " + e.toString());
        }
    }

    // Writes a CSV row consisting of column descriptions:columnDescr[] and
    // values: columnValues[]
    // in the log file fileName
    private void writeLogRow(Context context, String fileName, String[] columnDescr, String[] columnValues) {
        String colS, valS;
        colS = joinCsv(columnDescr);
        valS = joinCsv(columnValues);
        if (fileExists(context, fileName)) {
            appendFile(context, fileName, "\r\n" + valS);
        } else {
            String s = colS;
            s += "\r\n" + valS;
            writeFile(context, fileName, s);
        }
    }

    // writes score and timestamp in the log file fileName
    private void saveResult(String fileName, int score, float mean, float var) {
        String[] columnDescr = new String[5];
        String[] columnValues = new String[5];

        Long tsLong = System.currentTimeMillis() / 1000;
        String unixTimeStamp = tsLong.toString();

        columnDescr[0] = "UTIME";
        columnValues[0] = unixTimeStamp;
        columnDescr[1] = "DATE";
        Calendar calendar = Calendar.getInstance();
        // The pattern is formatted with the default locale and time zone of the device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currDate = sdf.format(calendar.getTime());
        columnValues[1] = currDate;

        columnDescr[2] = "SCORE";
        columnValues[2] = Integer.toString(score);
        columnDescr[3] = "AVERAGE SCORE";
        // Locale.US forces '.' as the decimal separator, so a locale that uses ',' cannot split
        // this value into two CSV columns.
        columnValues[3] = String.format(Locale.US, "%.2f", mean);
        columnDescr[4] = "STD SCORE";
        columnValues[4] = String.format(Locale.US, "%.2f", Math.sqrt(var));
        writeLogRow(getApplicationContext(), fileName, columnDescr, columnValues);
    }

    /**
     * MODE_APPEND keeps the existing content and adds sBody at the end. Failures are logged only
     * in debug builds.
     */
    private void appendFile(Context context, String fileName, String sBody) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            outputStreamWriter.append(sBody);
            outputStreamWriter.close();
        } catch (IOException e) {
            if (QBook.DEBUG) Log.d("GenTest", "File append failed: " + e.toString());
        }
    }

    // Builds the form parameters of the score submission
    public static HashMap buildSubmitParams() {
        // Reads only static fields, so it can run on the background thread of ScoreSubmitTask
        // without an activity.
        HashMap params = new HashMap();
        String userId = QBook.userId;
        String testID = testKey;
        String resultStr = resultsText;
        String sScore = Integer.toString(lastScore);
        // The digest is the hex SHA-256 of testID, userId, results and score joined with a fixed
        // string. That digest is hashed again, and only this second hash is sent as rHash.
        String digest = WebUtil.toHex(WebUtil.sha256(testID + userId + resultStr + sScore + "HASH_SALT_PLACEHOLDER"));
        String rHash = WebUtil.toHex(WebUtil.sha256(digest));
        params.put("testID", testID);
        params.put("userID", userId);
        params.put("results", resultStr);
        params.put("score", sScore);
        // The tagged id is "WZ" plus QBook.buildTag plus "PN". Its bytes are XORed with the fixed
        // key below and sent under the parameter name "u".
        String taggedId = "WZ" + QBook.buildTag + "PN";
        String xorKey = "XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHO";
        // convert to byte arrays
        byte[] idBytes = taggedId.getBytes();
        byte[] keyBytes = xorKey.getBytes();
        // xor
        for (int i = 0; i < idBytes.length; i++) {
            // Each byte of idBytes is XORed with the byte at the same position in keyBytes. keyBytes
            // must be at least as long as idBytes, or this loop throws
            // ArrayIndexOutOfBoundsException. idBytes grows with the length of QBook.buildTag.
            idBytes[i] ^= keyBytes[i];
        }
        String maskedId = new String(idBytes);
        params.put("u", maskedId);
        params.put("rHash", rHash);
        return params;
    }

    private void showStartScreen() {
        // Setting state to 0 and clearing resultSaved lets the next round's finishTest record
        // again. Every call inflates a fresh layout and attaches new listeners.
        state = 0;
        resultSaved = false;
        setContentView(R.layout.activity_gen_test_start);
        FloatingActionButton buttonStart = (FloatingActionButton) findViewById(R.id.button_start);
        Button buttonHistory = (Button) findViewById(R.id.button_history);
        Button buttonAnswers = (Button) findViewById(R.id.button_view_answers);
        TextView userScoreView = (TextView) findViewById(R.id.text_view_user_score);
        TextView textViewMemTestHowTo = (TextView) findViewById(R.id.text_view_mem_test_howto);
        TextView textViewNote = (TextView) findViewById(R.id.more_instruction);
        String spatialAbilityString;
        String howToText;

        setTitle("Paper folding");

        // Example: with runCount 3, last 5, best 7, mean 5.333 and variance 1.78, the text reads
        // "Last score: 5\nBest Score: 7\nAverage Score: 5.3±1.3", because the square root of 1.78
        // is about 1.33.
        if (runCount > 0) {
            howToText = "Last score: " + lastScore;
            howToText += "\nBest Score: " + bestScore;
            if (runCount > 0)
                howToText += "\nAverage Score: " + String.format("%.1f", scoreMean);
            if (runCount > 1)
                howToText += "±" + String.format("%.1f", Math.sqrt(scoreVariance));
            // Population lines need the server's show flag or a debug build, and also a stored rx
            // of 1. With the show flag set but rx not 1, nothing is added. Without the show flag,
            // the note below is added instead.
            if ((showPopulationStat == 1) | QBook.DEBUG) {
                if (serverRx == 1) {
                    howToText += "\nAverage population Score: " + String.format("%.1f", populationMean);
                    spatialAbilityString = spatialAbilityText(populationMean, populationVariance, scoreMean);
                    howToText += "\n" + spatialAbilityString;
                }
            } else howToText += "\nPerformance statistics for this test is not available yet.";
        } else {
            howToText = "Not tried yet!";
        }
        userScoreView.setText(howToText);
        // howToText is reused here for the fixed instructions text of the how-to view.
        howToText = "Fold the paper inward and choose the correct 3 dimensional object.\nConnect to internet and repeat the test several times to compare your performance to others.";
        textViewMemTestHowTo.setText(howToText);
        // The history button passes the CSV name to CsvDisplay under the "csvFileName" extra.
        final Intent intent = new Intent(this, CsvDisplay.class);

        textViewNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSample();
            }
        });
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state = 1;
                if (QBook.DEBUG) {
                    testTimeLeft = debugTimeLimit;
                    // In either branch the test length in ticks is CubeQuestion.timeLimit.
                    testTimeLeft = CubeQuestion.timeLimit;
                } else {
                    testTimeLeft = CubeQuestion.timeLimit;
                }
                // Clearing drops the previous round's questions, so the answer review and the
                // "last element is current" rule start fresh for the new round.
                questions.clear();
                startTest();
            }
        });

        // questions can be null after a restore from a bundle without the "cqL" entry. The answers
        // button is then disabled, just as it is for an empty list.
        Boolean noQuestionsStored = (questions == null ? true : (questions.size() == 0));
        if (!noQuestionsStored) {
            buttonAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    state = 2;
                    questionIndex = 0;
                    showAnswers();
                }
            });
        } else buttonAnswers.setEnabled(false);

        // The history button is enabled only after more than four runs, which means at least five
        // rows are in the log.
        if (runCount > 4) {
            buttonHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent.putExtra("csvFileName", csvFileName);
                    startActivity(intent);
                }
            });
        } else buttonHistory.setEnabled(false);

        startLayout = (LinearLayout) findViewById(R.id.layout_memtest_start);
        // The listener fires on every layout pass and is not removed. It stores the sizes in
        // static fields that cellHeight reads later, when question buttons are built.
        startLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutHeight = startLayout.getHeight();
                layoutWidth = startLayout.getWidth();
            }
        });
    }

    /**
     * Rebuilds the whole answer layout for questionIndex. The next and previous listeners call
     * this method again after moving the index, which requires a non-empty questions list and an
     * index within range.
     */
    private void showAnswers() {
        setContentView(R.layout.activity_gen_test_answers);
        questionWrapper = (RelativeLayout) findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);
        TextView textViewAnswer = (TextView) findViewById(R.id.text_view_score);
        FloatingActionButton buttonAnsNext = (FloatingActionButton) findViewById(R.id.button_next);
        FloatingActionButton buttonAnsPrevious = (FloatingActionButton) findViewById(R.id.button_previous);
        buttonAnsNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next stops at the last question, and Previous clamps at 0, so repeated taps at
                // either end redraw the same question.
                if (questionIndex < questions.size() - 1) questionIndex++;
                showAnswers();
            }
        });
        buttonAnsPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                questionIndex--;
                if (questionIndex < 0) questionIndex = 0;
                showAnswers();
            }
        });
        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();
        String qNum = "Paper folding" + ", Q: " + (questionIndex + 1);
        setTitle(qNum);

        Bitmap imgBitmap = questions.get(questionIndex).renderCurrent();
        Bitmap[] choiceBitmaps = questions.get(questionIndex).renderAll();

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(imgBitmap);
        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // The image height is 2.7/6 of the screen width. Example: a width of 1440 gives 648, while
        // the question screen uses 3/6, which gives 720.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (int) (2.7 * screenWidth / 6.0)));
        questionWrapper.addView(imageView);
        ImageButton tempButton;
        int cellWidth = cellWidth(2, marginX, 0);
        // The row count is ceil(count / 2). The float cast keeps 5 / 2 from truncating, so 5
        // choices give 3 rows instead of 2.
        int cellHeight = cellHeight((int) Math.ceil((float) questions.get(questionIndex).count / 2), marginY, 0);
        // Buttons fill 95% of the cell width and 90% of the cell height, which leaves a gap inside
        // each cell.
        int buttonWidth = (int) (0.95 * cellWidth);
        int buttonHeight = (int) (0.90 * cellHeight);
        int rowNum = 1;
        for (int inc = 0; inc < questions.get(questionIndex).count; inc++) {
            tempButton = new ImageButton(this);
            tempButton.setScaleType(ImageView.ScaleType.CENTER);
            tempButton.setAdjustViewBounds(true);
            tempButton.setImageBitmap(choiceBitmaps[inc]);
            // chosenIndex is -1 when the question was not answered. The score text shows scoreRight
            // when correct, scoreWrong when wrong and 0 when unanswered. It is set again for every
            // button with the same value.
            boolean correctScore = (questions.get(questionIndex).answerIndex == questions.get(questionIndex).chosenIndex);
            if (correctScore & (inc == questions.get(questionIndex).chosenIndex)) {
                textViewAnswer.setText(TestUtil.capitalize(getString(R.string.score)) + ": " + questions.get(questionIndex).scoreRight);
                // correct score, shade correct answer with light green
                if (inc == questions.get(questionIndex).answerIndex) {
                    tempButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                }
            }
            boolean wrongScore = (questions.get(questionIndex).answerIndex != questions.get(questionIndex).chosenIndex);
            if (wrongScore & (-1 != questions.get(questionIndex).chosenIndex)) {
                textViewAnswer.setText(TestUtil.capitalize(getString(R.string.score)) + ": " + questions.get(questionIndex).scoreWrong);
                if (inc == questions.get(questionIndex).chosenIndex) {
                    tempButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightPink));
                }
                // wrong answer: shade the correct anwswer with light green and the selected answer with light pink
                if (inc == questions.get(questionIndex).answerIndex) {
                    tempButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                }
            }
            // no answer ==> score 0, shade the correct answer with light green and the others with light yellow
            if (-1 == questions.get(questionIndex).chosenIndex) {
                textViewAnswer.setText(TestUtil.capitalize(getString(R.string.score)) + ": 0");
                if (inc == questions.get(questionIndex).answerIndex) {
                    tempButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                } else {
                    tempButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightYellow));
                }
            }
            tempButton.setPadding(4, 4, 4, 4);
            tempButton.setId(inc + baseViewId);
            tempButton.setLayoutParams(new RelativeLayout.LayoutParams(buttonWidth, buttonHeight));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tempButton.getLayoutParams();
            // Same two-column placement as buildQuestion, so answers appear in the positions they
            // had during the round.
            if (inc == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (inc == 2 * rowNum) {
                layoutParams.addRule(RelativeLayout.BELOW, inc - 2 + baseViewId);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowNum++;
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, inc - 1 + baseViewId);
                if (inc < 2) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    layoutParams.addRule(RelativeLayout.BELOW, inc - 2 + baseViewId);
                }
            }
            layoutParams.setMargins(marginX, marginY, marginX, marginY);
            tempButton.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            tempButton.setLayoutParams(layoutParams);
            buttonWrapper.addView(tempButton);
        }
    }


    private void startTest() {
        // The content view is set first so that the wrapper lookups find the views of the running
        // layout. The score is reset, the first question is appended, and startTestTimer runs its
        // first tick at once.
        setContentView(R.layout.activity_gen_test);
        state = 1;
        score = 0;
        resultsText = " ";
        questionWrapper = (RelativeLayout) findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);
        buildQuestion();
        startTestTimer();
    }

    private void finishTest() {
        // Example of the updates: with runCount 2, mean 4, variance 1 and a round score of 7, the
        // new mean is (4*2+7)/3 = 5 and the variance is (1*1 + (5-7)^2)/2 = 2.5. The variance step
        // uses the mean that was just updated.
        if (!resultSaved) {
            resultSaved = true;
            roundScore = score;
            // The best score is replaced on the first run even when it is lower, so the stored
            // default of 3 never outlives the first real score.
            if ((roundScore > bestScore) | (runCount == 0)) {
                bestScore = roundScore;
            }
            if (runCount == 0) {
                // 1st run  mean = {sum of scores} / {number of runs}
                scoreMean = roundScore;
            } else {
                scoreMean = (scoreMean * (runCount) + roundScore) / (runCount + 1); // run count up to now plus one more

            }
            if (runCount == 1) {
                // 2nd run, variance = {sum of (1st run mean - {scores} )^2} / {number of runs}
                scoreVariance = (scoreMean - roundScore) * (scoreMean - roundScore);
            } else if (runCount > 1) {
                // 3rd run onwards,
                // variance = {sum of squared((so far mean) - {scores} ) } / {number of runs}
                scoreVariance = (scoreVariance * (runCount - 1) + (scoreMean - roundScore) * (scoreMean - roundScore)) / (runCount);
            }
            lastScore = roundScore;
            // runCount is increased only after the mean and variance updates, because both
            // formulas count the runs that came before this one.
            runCount++;
            prefsEditor.putInt("mNRunGenTest" + testKey, runCount);
            prefsEditor.putFloat("mScoreMean" + testKey, (float) scoreMean); // the source is double precision, the destination is single precision
            prefsEditor.putFloat("mScoreVar" + testKey, (float) scoreVariance);// the source is double precision, the destination is single precision
            prefsEditor.putInt("mScoreLast" + testKey, lastScore);
            prefsEditor.putInt("mScoreBest" + testKey, bestScore);
            // commit writes synchronously, so the preferences are on disk before the CSV row and
            // the network post.
            prefsEditor.commit();
            saveResult(csvFileName, lastScore, (float) scoreMean, (float) scoreVariance);
            // One submission is posted for each recorded round. The reply is handled in
            // onPostExecute on the main thread.
            new ScoreSubmitTask().execute(new String[]{"https://iqtest-stats.example/submit"});
        }
    }

    private void buildQuestion() {
        // Called by startTest and on each question-timer expiry. It clears the previous choice
        // buttons, so ids baseViewId and up belong only to the new question.
        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();
        CubeQuestion cq = new CubeQuestion();
        if (QBook.DEBUG) Log.d("GenTest", "" + Arrays.toString(cq.order));
        questions.add(cq);
        Bitmap imgBitmap = cq.renderCurrent();
        Bitmap[] choiceBitmaps = cq.renderAll();
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(imgBitmap);
        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // The question image is square to half its width: a screen width of 1440 gives 1440 x 720.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth * 3 / 6.0)));
        questionWrapper.addView(imageView);
        ImageButton tempButton;
        int cellWidth = cellWidth(2, marginX, 0);
        int cellHeight = cellHeight((int) Math.ceil((float) cq.count / 2), marginY, 0);
        int rowNum = 1;
        for (int inc = 0; inc < cq.count; inc++) {
            tempButton = new ImageButton(this);
            tempButton.setScaleType(ImageView.ScaleType.CENTER);
            tempButton.setAdjustViewBounds(true);
            tempButton.setImageBitmap(choiceBitmaps[inc]);
            tempButton.setPadding(4, 4, 4, 4);
            tempButton.setId(inc + baseViewId);
            tempButton.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tempButton.getLayoutParams();
            // The choices form a grid of two columns. Even indices from 2 start a new row below
            // inc-2. Odd indices sit right of inc-1 and below inc-2 after the first row. Example:
            // 5 choices give rows {0,1}, {2,3}, {4}. rowNum counts the rows begun, so the next row
            // starts at index 2 * rowNum.
            if (inc == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (inc == 2 * rowNum) {
                layoutParams.addRule(RelativeLayout.BELOW, inc - 2 + baseViewId);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowNum++;
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, inc - 1 + baseViewId);
                if (inc < 2) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    layoutParams.addRule(RelativeLayout.BELOW, inc - 2 + baseViewId);
                }
            }
            layoutParams.setMargins(marginX, marginY, marginX, marginY);
            tempButton.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            // Final copies are captured by the listener. The correct index is fixed when the
            // question is built, and chosenIndex is this button's position.
            final int correctIndex = cq.answerIndex;
            final int chosenIndex = inc;
            tempButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (correctIndex == chosenIndex) {
                        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                        // questions always holds the question on screen as its last element. A
                        // correct tap adds its scoreRight and a wrong tap adds its scoreWrong.
                        score += questions.get(questions.size() - 1).scoreRight;
                    } else {
                        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightPink));
                        score += questions.get(questions.size() - 1).scoreWrong;
                        if (score < 0) score = 0;
                    }
                    // After the first tap, every choice's listener is replaced with one that does
                    // nothing, so each question accepts a single answer. The lookup relies on the
                    // ids baseViewId + k set above.
                    for (int k = 0; k < questions.get(questions.size() - 1).count; k++) {
                        View buttonView = findViewById(baseViewId + k);
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                    questions.get(questions.size() - 1).chosenIndex = chosenIndex;
                    // The order matters: the test timer stops first so the answer delay does not
                    // cost round time. Then the question timer's first tick runs synchronously.
                    questionTimeLeft = questionSeconds; // time to show the answer
                    stopTestTimer();
                    startQuestionTimer();
                }
            });
            tempButton.setLayoutParams(layoutParams);
            buttonWrapper.addView(tempButton);
        }
    }

    Runnable testTimerTask = new Runnable() {
        @Override
        public void run() {
            // Example: 75 seconds left shows "1:15".
            int minutes = testTimeLeft / 60;
            int secs = testTimeLeft % 60;
            String timeLeftText = String.format("%d:%02d", minutes, secs);
            setTitle("  Time: " + timeLeftText + ", Score:" + score);
            // Trace for testTimeLeft 2: ticks show 0:02 and 0:01, posting and decrementing each
            // time. The next tick sees 0, ends the round and does not post, because 0 is below 1.
            // A limit of N therefore gives N+1 ticks.
            if (testTimeLeft <= 0) {
                stopTestTimer();
                finishTest();
                showStartScreen();
            }
            // Only a tick with at least one second left posts the next tick. After the last tick
            // the value ends at -1.
            if (testTimeLeft >= 1)
                timerHandler.postDelayed(this, tickDelayMillis);
            testTimeLeft--;
            if (progressBar != null)
                progressBar.setProgress(testTimeLeft);
        }
    };

    Runnable questionTimerTask = new Runnable() {
        @Override
        public void run() {
            int minutes = questionTimeLeft / 60;
            int secs = questionTimeLeft % 60;
            String timeLeftText = String.format("%d:%02d", minutes, secs);
            // On expiry the question timer clears its flag, appends and shows the next question,
            // and restarts the test timer. That restart runs a test tick at once, which decrements
            // testTimeLeft.
            if (questionTimeLeft <= 0) {
                stopQuestionTimer();
                buildQuestion();
                startTestTimer();
            }
            if (questionTimeLeft >= 1)
                timerHandler.postDelayed(this, tickDelayMillis);
            questionTimeLeft--;
        }
    };

    private void showSample() {
        // The dialog is shown only when CubeQuestion.htmlFile is non-empty.
        String htmlFilePath = CubeQuestion.htmlFile;
        if (htmlFilePath.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.webview_dialog, null);
            WebView testDescDialogHtml = (WebView) wrapper.findViewById(R.id.test_desc_dialog_html);
            String testDescData = TestUtil.readTextAsset(getApplicationContext().getAssets(), "html/" + htmlFilePath);
            // The base URL points at the assets html folder, so relative links inside the sample
            // page resolve against bundled assets.
            testDescDialogHtml.loadDataWithBaseURL("file:///android_asset/html/", testDescData, null, "UTF-8", null);
            testDescDialogHtml.getSettings().setLoadWithOverviewMode(true);
            testDescDialogHtml.getSettings().setUseWideViewPort(true);
            builder.setView(wrapper);
            builder.setTitle(getString(R.string.Sample_test) + ":");
            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog descDialog = builder.create();
            descDialog.show();
        }
    }

    private void handleBack() {
        // backCount goes up on every call, including exits from a round or from the answer screen,
        // so the ad period counts all back actions.
        QBook.backCount++;
        switch (state) {
            case 0:
                // Any back press on the start screen first increments QBook.backCount. The ad
                // refresh path runs when QBook.backCount is a multiple of QBook.adPeriod, so
                // adPeriod must not be zero. All other paths open the home screen.
                if ((QBook.interstitialAd != null) && (QBook.interstitialAd.isLoaded())) {
                    if (QBook.showPaperFoldingTestAd) {
                        // On the refresh path this method does not open the home screen. The
                        // AdListener registered in onCreate calls openHome from onAdClosed.
                        if ((QBook.backCount % QBook.adPeriod) == 0) QBook.refreshAds();
                        else openHome();
                    } else openHome();
                } else openHome();
                break;

            // Exit and score: the partial round is recorded through finishTest before the start
            // screen returns.
            case 1:
                state = 0;
                stopTestTimer();
                stopQuestionTimer();
                finishTest();
                showStartScreen();
                break;
            case 2:
                state = 0;
                showStartScreen();
                break;
            // Exit without score: the timers stop and the start screen is shown, but finishTest is
            // skipped, so nothing is saved or submitted.
            case 3:
                state = 0;
                stopTestTimer();
                stopQuestionTimer();
                showStartScreen();
                break;
            default:
                openHome();
        }
    }

    private void confirmExit() {
        // The dialog appears over the running round, and the timers are not stopped here. Exit
        // maps to state 3, "Exit and score" maps to state 1, and Resume only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Resume) + "/" + getString(R.string.Exit) + "?");
        builder.setMessage(getString(R.string.Do_you_want_to_exit_the_test_early));
        builder.setPositiveButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                state = 3;
                handleBack();
            }
        });
        builder.setNeutralButton(getString(R.string.Exit) + " " + getString(R.string.And) + " " + getString(R.string.score), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                state = 1;
                handleBack();
            }
        });
        builder.setNegativeButton(getString(R.string.Resume), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean fileExists(Context context, String filename) {
        // getFileStreamPath resolves the name in the same private files directory that
        // openFileOutput writes to, so this tells writeLogRow whether a header is still needed.
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    void startTestTimer() {
        testTimerRunning = true;
        // A tick still posted (onCreate started the round, then onResume starts it again) is
        // removed, so only one chain of ticks runs.
        timerHandler.removeCallbacks(testTimerTask);
        // The first tick runs synchronously, so the title and countdown update at once instead of
        // after tickDelayMillis.
        testTimerTask.run();
    }

    void stopTestTimer() {
        timerHandler.removeCallbacks(testTimerTask);
        testTimerRunning = false;
    }

    void startQuestionTimer() {
        // Set before the first tick, so a tick that ends the answer delay clears it.
        questionTimerRunning = true;
        questionTimerTask.run();
    }

    void stopQuestionTimer() {
        timerHandler.removeCallbacks(questionTimerTask);
        questionTimerRunning = false;
    }

    public void openHome() {
        // The activity is not finished here, so it stays on the back stack below FirstPage.
        startActivity(new Intent(this, FirstPage.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // questions is created only when null, because the static list may already exist from an
        // earlier instance in the same process.
        if (questions == null) {
            questions = new ArrayList<>();
        }
        Intent intent = getIntent();
        testId = intent.getIntExtra("paperFoldingTestID", 1);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Sizes scale with display width against 1440. Example: width 1440 gives large 34, medium
        // round(26.15) = 26 and small round(20.92) = 21, with margins of 8 and cell padding of 8.
        fontSizeLarge = 20 + (14 * width) / 1440;
        fontSizeMedium = (int) Math.round(fontSizeLarge * 20.0 / 26.0);
        fontSizeSmall = (int) Math.round(fontSizeLarge * 16.0 / 26.0);
        marginX = (int) Math.round(8.0 * width / 1440.0);
        marginY = (int) Math.round(8.0 * width / 1440.0);
        cellPadding = 2 + (int) Math.round(6.0 * width / 1440.0);
        smallPadding = (int) Math.round(4.0 * width / 1440.0);
        smallMargin = (int) Math.round(4.0 * width / 1440.0);
        imagePadding = 4 + (int) Math.round(4.0 * width / 1440.0);
        if (QBook.DEBUG)
            Log.i("GenTest", "Display Height:" + height + ", Display Width:" + width + ", Font Size Large:" + fontSizeLarge + ", Font size medium:" + fontSizeMedium);
        // Built before any screen is shown, because startTest, reached through the switch below,
        // starts posting ticks on it.
        timerHandler = new Handler();
        prefs = getSharedPreferences("GenTest", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The ad listener is set once per activity instance, and each instance replaces the
        // previous listener on the shared interstitial.
        QBook.initAds(getApplicationContext());
        if (QBook.LOG_ENABLED) QBook.requestAd();
        if (QBook.interstitialAd != null) {
            QBook.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    openHome();
                }
            });
        }
        if (testId == 1) {
            testKey = "PF_4";
            csvFileName = "Log" + testKey + ".csv";
        } else {
            testKey = "PF_5";
            csvFileName = "Log" + testKey + ".csv";
        }
        // Defaults used when nothing is stored: mean 3, variance 4, last score 3, best 3 and 0
        // runs.
        scoreMean = prefs.getFloat("mScoreMean" + testKey, 3);
        scoreVariance = prefs.getFloat("mScoreVar" + testKey, 4);
        lastScore = prefs.getInt("mScoreLast" + testKey, 3);
        bestScore = prefs.getInt("mScoreBest" + testKey, 3);
        runCount = prefs.getInt("mNRunGenTest" + testKey, 0);
        populationMean = prefs.getFloat("mScoreMeanPopulation" + testKey, 0);
        populationVariance = prefs.getFloat("mScoreVarPopulation" + testKey, 0);
        serverRx = prefs.getInt("mRxFromServer" + testKey, 0);
        showPopulationStat = prefs.getInt("mShowThePopulationStat" + testKey, 0);
        if (QBook.DEBUG) Log.i("GenTest", "mNRun" + runCount);
        if (runCount == 0) {
            firstRun = true;
            // With no finished run, the mean is forced to 3 whatever preferences returned.
            scoreMean = 3;
        } else firstRun = false;
        state = 0;
        if (savedInstanceState == null) state = 0;
        else {
            // State, questionIndex and the round's questions are read back, so the answers can
            // be reviewed after the process was killed. State 1 starts a new round through
            // startTest, which resets the score.
            state = savedInstanceState.getInt("mState");
            questionIndex = savedInstanceState.getInt("mQuestionIndex");
            // The restored list replaces the static one. When "cqL" is missing this is null, which
            // showStartScreen treats as no questions.
            questions = savedInstanceState.getParcelableArrayList("cqL");
        }
        // State 3 is only a passing value inside confirmExit, so the default branch sends it back
        // to the start screen.
        switch (state) {
            case 0:
                showStartScreen();
                break;
            case 1:
                startTest();
                break;
            case 2:
                showAnswers();
                break;
            default:
                showStartScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event of a press is handled. Key repeats from holding the
                // key go to the superclass.
                if (event.getRepeatCount() == 0) {
                    if (state == 1) confirmExit();
                    else handleBack();
                    result = true;
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button behaves like back: it asks for confirmation during a
                // round and otherwise runs handleBack.
                if (state == 1) confirmExit();
                else handleBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (QBook.DEBUG) Log.i("GenTest", "on Pause");
        // The stop methods clear the running flags, so each flag is set back to true to tell
        // onResume which timer to restart.
        if (testTimerRunning) {
            stopTestTimer();
            testTimerRunning = true;
        }
        if (questionTimerRunning) {
            stopQuestionTimer();
            questionTimerRunning = true;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (QBook.DEBUG)
            Log.i("GenTest", "on Resume, mState: " + state + "mIsTimer1Running: " + testTimerRunning);
        // Timers resume only while a round is running. Each restart runs one tick at once, and for
        // the test timer that tick decrements testTimeLeft.
        if (state == 1) {
            if (testTimerRunning) startTestTimer();
            if (questionTimerRunning) startQuestionTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The values are put before super so they are part of the saved bundle. The list needs
        // Parcelable elements to be stored under "cqL".
        savedInstanceState.putInt("mState", state);
        savedInstanceState.putInt("mQuestionIndex", questionIndex);
        savedInstanceState.putParcelableArrayList("cqL", questions);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Static nested task that holds no activity reference. It reads and writes only the static
     * fields and the static preferences editor.
     */
    private static class ScoreSubmitTask extends AsyncTask {

        /**
         * Only the first URL is used. The form comes from buildSubmitParams at the time the task
         * runs in the background.
         */
        protected String submitScores(String... urls) {
            HashMap params;
            String text = "";
            params = buildSubmitParams();
            text = WebUtil.postForm(urls[0], params);
            if (QBook.DEBUG) Log.i("GenTest", "Mem Test submission:" + params.toString());
            return text;
        }

        protected void handleResponse(String text) {
            // Runs on the main thread from onPostExecute. The static fields are updated from every
            // reply, but they are persisted only when rx is 1, and the start screen shows them on
            // its next rebuild.
            serverRx = WebUtil.getJsonInt(text, "rx");
            populationMean = (float) WebUtil.getJsonDouble(text, "mean");
            populationVariance = (float) WebUtil.getJsonDouble(text, "var");
            populationCount = WebUtil.getJsonInt(text, "n");
            showPopulationStat = WebUtil.getJsonInt(text, "sh");
            if (QBook.DEBUG) {
                Log.i("GenTest", text);
                Log.i("GenTest", "rx:" + serverRx);
                Log.i("GenTest", "Mean population score:" + String.format("%.1f", populationMean));
            }
            if (serverRx == 1) {
                prefsEditor.putFloat("mScoreMeanPopulation" + testKey, populationMean);
                prefsEditor.putFloat("mScoreVarPopulation" + testKey, populationVariance);
                prefsEditor.putInt("mShowThePopulationStat" + testKey, showPopulationStat);
                prefsEditor.putInt("mRxFromServer" + testKey, serverRx);
                prefsEditor.commit();

            }
        }

        @Override
        protected Object doInBackground(Object[] obj) {
            // execute received a String[] as its varargs array, so the Object[] here has the
            // runtime type String[] and the cast holds.
            return submitScores((String[]) obj);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleResponse((String) obj);
        }
    }

}
