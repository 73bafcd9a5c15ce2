/*
 * Runs a timed, multiple-choice image test inside one activity, which moves between a start
 * screen, a running test and an answer review by swapping content views and recording the current
 * mode in a state number. Each question is a new IqQuestion whose difficulty rises after a right
 * answer and falls after a wrong one, and its choice buttons are placed in a RelativeLayout grid
 * by rules that refer to neighbouring button ids. Two Handler-driven runnables drive the test
 * countdown and the short pause after each answer; onPause stops them and onResume restarts them.
 * When a test ends, the score statistics are updated, stored in SharedPreferences under keys
 * suffixed with the test key, appended to a CSV file and posted to a server. Population statistics
 * come back through AsyncTasks and are cached in the same preferences.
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

/**
 * Static fields below are shared by every instance of this activity, so a new instance, for
 * example after a rotation, sees the questions and server figures of the previous one. Instance
 * fields start from their defaults and are reloaded in onCreate.
 */
public class GenTest2 extends AppCompatActivity {

    // Questions of the last run, also used for reviewing the answers
    private static ArrayList<IqQuestion> questions;

    /**
     * Assigned in onCreate, so saveResult and handleStatResponse, which write through it, must
     * only run after onCreate.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static SharedPreferences prefs;
    /**
     * Loaded in onCreate from the per-test preference key, with a default of 3 when nothing is
     * stored.
     */
    private static int lastScore = 0;
    /**
     * Built in onCreate as prefix, underscore and sub type, plus "_Debug" in debug builds. It
     * suffixes every preference key, names the CSV file and is sent to the server.
     */
    private static String testKey = "";
    /**
     * Sent as the "results" field of a submission and included in its hash; startTest sets it to a
     * single space.
     */
    private static String resultString = "test";

    /**
     * Floats because they are stored with putFloat and read back with getFloat.
     */
    private static float populationMean = 0, populationVar = 0;
    /**
     * A value of 1 means the last server reply was accepted; it decides both caching and what the
     * start screen shows.
     */
    private static int rxFromServer = 0;
    private static int numberOfEntryInServer = 0;
    /**
     * A value of 1 allows the population average to be shown to the user; otherwise it only
     * appears in debug builds.
     */
    private static int showThePopulationStat = 0;

    // Height and width of the start layout
    private static int layoutHeight = 0, layoutWidth = 0;

    /**
     * Only read in testTimer, behind a null check.
     */
    ProgressBar progressBar;
    private LinearLayout startLayout;
    /**
     * These texts are chosen by testType in onCreate.
     */
    private String testTitle;
    private String htmlAsset;
    private String shortInstruction;
    private String questionText;
    private String abilityName;
    /**
     * Raised by difficultyStepUp on each right answer and lowered by difficultyStepDown on each
     * wrong one, never below 0. It is stored per test key and mapped to sqrt(d + 1) - 1 before it
     * reaches IqQuestion.
     */
    private double difficulty;

    // the relative layout where the question image is added
    RelativeLayout questionWrapper;

    // the relative layout where the multiple choice buttons are added
    RelativeLayout buttonWrapper;

    /**
     * Used only for its time limit and, for mental arithmetic, as part of the test key; it is
     * built once with a fixed difficulty of 3.0.
     */
    private IqQuestion generator;
    private Handler mHandler;
    private int currentScore;
    /**
     * 1 is paper folding and 2 is mental arithmetic; any other value from the intent is forced to
     * 0, the demo test.
     */
    private int testType = 0;

    // Running score that update immediately when user select the answer
    private int runningScore = 0;

    // the question index to display
    private int questionIndex = 0;

    // 0: start screen, 1: test running, 2: reviewing answers, 3: exit without score
    private int state = 0;

    /**
     * Seconds left in the running test; each tick subtracts tickInterval / 1000.
     */
    private double timeLeft = 60.0;
    /**
     * Reset to answerDelay each time a choice is tapped.
     */
    private double answerTimeLeft = 4.0;
    private int defaultTimeSec = 30;
    /**
     * At the default 100 ms tick this gives a pause of about half a second before the next
     * question.
     */
    private double answerDelay = 0.5;
    /**
     * Both flags survive onPause on purpose, so onResume knows which timer to restart.
     */
    private boolean isTestTimerRunning = false;
    private boolean isAnswerTimerRunning = false;
    /**
     * Milliseconds between ticks of both timers.
     */
    public int tickInterval = 100;
    /**
     * Running mean and variance of the user's scores over nRun finished tests, updated in
     * saveResult.
     */
    private double scoreMean = 0.0;
    private double scoreVar = 4.0;
    private int bestScore = 0;
    private int selectedIndex = -1;

    // Number of time a test has been run by the user
    private int nRun = 0;
    private String csvFileName = "";
    private boolean isFirstRun = true;

    // Flag for saving score
    private boolean resultDone = false;

    /**
     * Defaults only; onCreate replaces the sizes with values scaled to the display width.
     */
    private int fontSizeLarge = 26;
    private int fontSizeMedium = 20;
    private int fontSizeSmall = 16;
    private int marginHorizontal = 8;
    private int marginVertical = 8;
    private int buttonPadding = 8;
    private int marginSmallHorizontal = 4;
    private int marginSmallVertical = 4;
    private int imagePadding = 4;
    /**
     * Choice buttons get ids firstButtonId + index, which the layout rules and the disabling loop
     * use to find a button by its position.
     */
    private int firstButtonId = 2973;
    /**
     * The demo test replaces these with +1.0 and -1.0.
     */
    private double difficultyStepUp = 0.3;
    private double difficultyStepDown = -0.3;
    /**
     * Read from the intent; it is part of the test key and is passed to each IqQuestion.
     */
    private int testSubType = 0;

    /**
     * Each tick writes "m:ss" and the running score into the title, then either ends the test or
     * posts the next tick. For example, 75.3 seconds gives minutes 1 and seconds 15, because the
     * cast to int applies before % 60, so the title shows "1:15".
     */
    Runnable testTimer = new Runnable() {

        @Override
        public void run() {

            int minutes = (int) (timeLeft / 60);
            int seconds = (int) timeLeft % 60;
            String converted = String.format("%d:%02d", minutes, seconds);
            setTitle(getString(R.string.time) + ": " + converted
                    + ", " + getString(R.string.score) + ":" + runningScore);
            // The check comes before this tick's decrement, so the test ends on the tick after the
            // value first reaches zero or below.
            if (timeLeft <= 0) {
                stopTestTimer();
                // saveResult runs before showStartScreen because the start screen reads the
                // updated nRun, scores and means.
                saveResult();
                showStartScreen();
            } else {
                // Posting comes before the decrement, but the next tick runs later on the same
                // thread, so it still sees the decremented value.
                mHandler.postDelayed(testTimer, tickInterval);
            }
            // The 1000.0 forces floating division; with the default 100 ms, 100 / 1000 in int math
            // would be 0 and the clock would never move, while here it subtracts 0.1 seconds.
            timeLeft = timeLeft - tickInterval / 1000.0;
            if (progressBar != null) {
                // Progress is set in whole seconds because of the int cast.
                progressBar.setProgress((int) timeLeft);
            }
        }
    };

    // Short pause after an answer before the next question is shown
    Runnable answerTimer = new Runnable() {

        @Override
        public void run() {
            // The test countdown was stopped when the choice was tapped, so the pause does not use
            // up test time; it is restarted here together with the next question.
            if (answerTimeLeft <= 0) {
                stopAnswerTimer();
                showQuestion();
                startTestTimer();
            } else {
                mHandler.postDelayed(answerTimer, tickInterval);
            }
            answerTimeLeft = answerTimeLeft - tickInterval / 1000.0;
        }
    };

    /**
     * Display width, minus twice the padding and a left and right margin for each column, is split
     * evenly. For example, 1080 px, 2 columns, margin 6 and padding 0 gives (1080 - 24) / 2 = 528
     * px per cell.
     */
    private int cellWidth(int numOfColumn, int marginHorizontal,
                          int paddingSummation) {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;

        int summaryWidth = displayWidth - paddingSummation * 2
                - numOfColumn * 2 * marginHorizontal;
        return summaryWidth / numOfColumn;
    }

    /**
     * Compares the user's mean score with the population figures for this ability and returns the
     * text TestUtil builds.
     */
    private String scoreDescription(double fScoreMeanPopulation, double fScoreVarPopulation, double doScoreMean) {
        return TestUtil.getAbilityMessage(getApplicationContext(), abilityName, fScoreMeanPopulation, fScoreVarPopulation, doScoreMean);
    }

    /**
     * Puts a comma between values and none after the last; values are not quoted, so a value that
     * contains a comma adds a column. An empty array gives an empty string.
     */
    private String joinCsv(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            builder.append(values[i]);
            if (i != values.length - 1) {
                builder.append(',');
            }
        }
        return builder.toString();
    }

    /**
     * MODE_PRIVATE replaces any existing file. An IOException is swallowed and only logged in
     * debug builds.
     */
    private void writeFile(Context context, String fileName, String content) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            if (QBook.DEBUG) {
                Log.d("GenTest2", "File write failed: " + e.toString());
            }
        }
    }

    // Writes the header row only when the file does not exist yet
    private void appendCsvRow(Context context, String fileName, String[] keys, String[] values) {
        String header = joinCsv(keys);
        String row = joinCsv(values);
        // Rows are joined by a leading "\r\n", so the file never ends with a line break. The first
        // call writes "header\r\nrow" and later calls append "\r\nrow".
        if (fileExists(context, fileName)) {
            appendFile(context, fileName, "\r\n" + row);
        } else {
            writeFile(context, fileName, header + "\r\n" + row);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute of both tasks. The static fields are assigned
     * before the rx check, so a reply with rx other than 1 still replaces the in-memory values,
     * but only an accepted reply is stored and shown.
     */
    private void handleStatResponse(String response) {
        rxFromServer = WebUtil.getJsonInt(response, "rx");
        populationMean = (float) WebUtil.getJsonDouble(response, "mean");
        populationVar = (float) WebUtil.getJsonDouble(response, "var");
        numberOfEntryInServer = WebUtil.getJsonInt(response, "n");
        showThePopulationStat = WebUtil.getJsonInt(response, "sh");

        if (QBook.DEBUG) {
            Log.i("GenTest2", response);
            Log.i("GenTest2", "rx:" + rxFromServer);
            Log.i("GenTest2", "Mean population score:" + String.format("%.1f", populationMean));
        }
        if (rxFromServer == 1) {
            // Keys carry the test key, so each test keeps its own population figures; onCreate
            // reads them back.
            prefsEditor.putFloat("mScoreMeanPopulation" + testKey, populationMean);
            prefsEditor.putFloat("mScoreVarPopulation" + testKey, populationVar);
            prefsEditor.putInt("mShowThePopulationStat" + testKey, showThePopulationStat);
            prefsEditor.putInt("mRxFromServer" + testKey, rxFromServer);
            prefsEditor.putInt("mNumberOfEntryInServer" + testKey, numberOfEntryInServer);
            // commit writes synchronously, so the values are on disk before the screen is
            // refreshed.
            prefsEditor.commit();
            // Both methods look up views of the start screen. When another layout is showing,
            // findViewById returns null and setText throws; the exception is dropped, so the
            // cached values only show up the next time the start screen is built.
            try {
                showUserScore();
                showPopulationStat();
            } catch (Exception e) {

            }
        }
    }

    /**
     Log result to CSV
     */
    private void logResult(String fileName, int score, float means, float var) {
        String[] keysArray = new String[5];
        String[] valArray = new String[5];

        // Unix time epoc
        Long utime = System.currentTimeMillis() / 1000L;
        keysArray[0] = "UTIME";
        valArray[0] = utime.toString();

        keysArray[1] = "DATE";
        Calendar c = Calendar.getInstance();
        // No locale is given, so the date uses the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        valArray[1] = df.format(c.getTime());

        keysArray[2] = "SCORE";
        valArray[2] = Integer.toString(score);

        keysArray[3] = "AVERAGE SCORE";
        // Locale.US keeps a dot as the decimal mark, so a locale with decimal commas cannot add
        // extra columns to the comma-separated row.
        valArray[3] = String.format(Locale.US, "%.2f", means);

        keysArray[4] = "STD SCORE";
        // The stored variance is turned into a standard deviation; a variance of 4.0 is written as
        // "2.00".
        valArray[4] = String.format(Locale.US, "%.2f", Math.sqrt(var));

        appendCsvRow(getApplicationContext(), fileName, keysArray, valArray);
    }

    /*
     * Height of one cell when numOfRow rows of buttons share half of the start layout's height
     */
    private int cellHeight(int numOfRow, int margin,
                           int paddingSummation) {

        // layoutHeight is static and set by the layout listener in showStartScreen; it is 0 until
        // that listener fires, which makes the result negative. For example, a height of 1600, 2
        // rows, margin 6 and padding 0 gives (800 - 24) / 2 = 388.
        int summaryHeight = layoutHeight / 2 - paddingSummation * 2
                - numOfRow * 2 * margin;
        return summaryHeight / numOfRow;

    }

    /**
     * MODE_APPEND adds to the end of the file or creates it. Errors are handled as in writeFile.
     */
    private void appendFile(Context context, String fileName, String content) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            writer.append(content);
            writer.close();
        } catch (IOException e) {
            if (QBook.DEBUG) {
                Log.d("GenTest2", "File append failed: " + e.toString());
            }
        }
    }

    /**
     * Chooses one of three messages: the population average, a note that statistics are held back,
     * or a request to go online.
     */
    private void showPopulationStat() {
        TextView statText = (TextView) findViewById(
                R.id.text_view_population_stat);
        String msg = "";

        if (rxFromServer == 1) {

            // The average is shown only when the server allows it.
            if (showThePopulationStat == 1) {
                msg = getString(R.string.Average_population_score) + ": " + String.format(
                        "%.1f", populationMean);
            } else {
                // The message is empty here, so it starts with a line break.
                msg += "\n" + getString(R.string.Performance_statistics_for_this_na) + ".";

                if (QBook.DEBUG) {
                    msg += "\nOnly in Debug:" + getString(R.string.Average_population_score) + ": " + String.format(
                            "%.1f", populationMean) + "\n Number of submissions: " + numberOfEntryInServer + "\n" + " " + "Difficulty" + difficulty;
                }
            }
        } else {
            // Shown when no reply has been accepted, whether fetched now or cached from an earlier
            // run.
            msg += "\n" + getString(R.string.Connect_to_internet_to_update_pop_stat) + ".";

        }
        statText.setText(msg);

    }

    /**
     * Fills the user's own score lines, then shows the comparison with the population only when
     * there is both an accepted server reply and at least one finished run.
     */
    private void showUserScore() {
        TextView scoreText = (TextView) findViewById(R.id.text_view_user_score);
        String msg = "";

        if (nRun > 0) {
            msg = getString(R.string.Last_score) + ": " + lastScore;
            msg += "\n" + getString(R.string.Best_score) + ": " + bestScore;
            msg += "\n" + getString(R.string.Average_score) + ": " + String.format("%.1f", scoreMean);
            // The ± part needs at least two runs, because with one run scoreVar is still the
            // stored or default value.
            if (nRun > 1) {
                msg += "\u00B1" + String.format("%.1f", Math.sqrt(scoreVar));
            }
        } else {
            msg = getString(R.string.Not_tried) + "!";
        }

        scoreText.setText(msg);

        TextView compStatText = (TextView) findViewById(R.id.text_view_user_score_comp_population_stat);

        boolean isConnected = rxFromServer == 1;
        boolean hasRun = nRun > 0;

        // & on two booleans gives the same result as &&; both sides are already computed.
        if (isConnected & hasRun) {

            compStatText.setVisibility(View.VISIBLE);
            if (showThePopulationStat == 1) {
                // The comparison is hidden outside debug builds when the server does not allow the
                // statistics.
                compStatText.setText(scoreDescription(populationMean, populationVar, scoreMean));
            } else {
                if (QBook.DEBUG) {
                    compStatText.setText("Only in Debug:" + scoreDescription(populationMean, populationVar, scoreMean));
                } else {
                    compStatText.setText("");
                    compStatText.setVisibility(View.GONE);
                }

            }
        } else {
            compStatText.setVisibility(View.GONE);
        }
    }

    /**
     * Setting state to 0 and clearing resultDone lets the next test be saved again. The layout is
     * inflated anew on each call, so every listener below is bound again.
     */
    private void showStartScreen() {

        state = 0;
        resultDone = false;
        setContentView(R.layout.activity_gen_test_start);
        final FloatingActionButton btn_start = (FloatingActionButton) findViewById(R.id.button_start);
        final Button btn_history = (Button) findViewById(R.id.button_history);
        final Button btn_refresh_stat = (Button) findViewById(R.id.button_refresh_stat);
        final Button btn_solution = (Button) findViewById(R.id.button_view_answers);
        TextView testDesc = (TextView) findViewById(R.id.text_view_mem_test_howto);
        TextView text_more_instruction = (TextView) findViewById(R.id.more_instruction);

        setTitle(testTitle);

        showUserScore();
        showPopulationStat();

        // A manual refresh starts a fresh FetchStatTask; its reply goes through handleStatResponse
        // like the one started in onCreate.
        btn_refresh_stat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FetchStatTask task = new FetchStatTask();
                task.execute(new String[] { "https://stats.example/q_stat" });
            }
        });

        // shortInstruction is set per test type in onCreate and gets a period added here.
        testDesc.setText(shortInstruction + ".\n" + getString(R.string.Connect_to_internet_stat) + ".");

        // Set up Read More click even listener;
        if (htmlAsset.length() > 0) {
            // Only paper folding has an HTML asset; mental arithmetic and the demo hide the link.
            text_more_instruction.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Show more instruction of the test
                    showMoreInstruction();

                }

            });
        } else {
            text_more_instruction.setVisibility(View.GONE);
        }

        // Starting clears the shared question list, so a later review shows only this run's
        // questions.
        btn_start.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                state = 1;

                if (QBook.DEBUG) {
                    timeLeft = generator.getTimeLimit();
                } else {
                    timeLeft = generator.getTimeLimit();
                }

                // Clear all the question stored at the memory
                questions.clear();

                startTest();
            }
        });

        // Review is enabled only when questions from an earlier run are still held in the static
        // list.
        Boolean noAnswerInStore = false;
        if (questions == null) {
            noAnswerInStore = true;
        } else if (questions.size() == 0) {
            noAnswerInStore = true;
        }
        if (noAnswerInStore) {
            btn_solution.setEnabled(false);
        } else {
            // Review always starts at the first question.
            btn_solution.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    state = 2;

                    // Set back the question index to zero
                    questionIndex = 0;
                    showAnswers();
                }
            });

        }

        // History needs more than four runs, so the button works from the fifth finished test on.
        final Intent myIntent = new Intent(GenTest2.this, CsvDisplay.class);
        if (nRun > 4) {
            btn_history.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    myIntent.putExtra("csvFileName", csvFileName);
                    GenTest2.this.startActivity(myIntent);
                }

            });
        } else {
            btn_history.setEnabled(false);
        }
        // Get the height and width of the start layout
        startLayout = (LinearLayout) findViewById(R.id.layout_memtest_start);
        // The listener fires on every layout pass and keeps the static layoutHeight and
        // layoutWidth current; cellHeight depends on layoutHeight.
        startLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        layoutHeight = startLayout.getHeight();
                        layoutWidth = startLayout.getWidth();
                    }
                });
    }

    /**
     * Draws the question at questionIndex with its choices coloured by the outcome. The next and
     * previous buttons change the index and call this method again, which inflates the layout anew
     * and redraws.
     */
    private void showAnswers() {

        setContentView(R.layout.activity_gen_test_answers);

        questionWrapper = (RelativeLayout) findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);

        TextView t_score = (TextView) findViewById(R.id.text_view_score);
        FloatingActionButton next_btn = (FloatingActionButton) findViewById(R.id.button_next);
        FloatingActionButton back_btn = (FloatingActionButton) findViewById(R.id.button_previous);

        // Scroll through all the questions
        next_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index stops at the last question.
                if (questionIndex < questions.size() - 1) {
                    questionIndex = questionIndex + 1;
                }
                showAnswers();
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index stops at 0.
                questionIndex = questionIndex - 1;
                if (questionIndex < 0) {
                    questionIndex = 0;
                }
                showAnswers();

            }
        });

        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();
        // The title shows the question number counted from 1.
        setTitle(testTitle + ": " + (questionIndex + 1));
        Bitmap bMap = questions.get(questionIndex).renderQuestion();
        Bitmap[] bitmapArray = questions.get(questionIndex).renderChoices();

        ImageView bmImage = new ImageView(this);
        bmImage.setImageBitmap(bMap);
        bmImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        // The question image is 2.7/6 of the display width tall; a width of 1080 gives 486 px.
        RelativeLayout.LayoutParams paramsImage =
                new RelativeLayout.LayoutParams(
                        displayWidth,
                        (int) (displayWidth * 2.7 / 6));
        bmImage.setLayoutParams(paramsImage);
        questionWrapper.addView(bmImage);

        // Getting the total number of columns
        int numOfColumn = questions.get(questionIndex).columnCount;

        // Calculate the width of each grid.
        int cellWidth = cellWidth(numOfColumn, marginHorizontal, 0);
        // Rows are ceil(options / columns); 5 options in 2 columns give ceil(2.5) = 3 rows.
        int cellHeight = cellHeight(
                (int) Math.ceil((float) questions.get(questionIndex).optionCount / numOfColumn),
                marginVertical, 0);

        // Review buttons are drawn at 95% of cell width and 90% of cell height.
        int buttonWidth = (int) (cellWidth * 0.95);
        int buttonHeight = (int) (cellHeight * 0.9);

        int row_flag = 1;
        for (int i = 0; i < questions.get(questionIndex).optionCount; i++) {

            ImageButton buttonDynamic = new ImageButton(this);
            buttonDynamic.setScaleType(ImageView.ScaleType.CENTER);
            buttonDynamic.setAdjustViewBounds(true);
            buttonDynamic.setImageBitmap(bitmapArray[i]);

            // The three cases set the score text and colours: a right pick shows scoreRight and
            // turns the chosen button green; a wrong pick shows scoreWrong, turns the chosen
            // button pink and the answer green; no pick, with chosenIndex -1, shows 0, the answer
            // green and the rest yellow.
            boolean isGivenAnswerCorrect = questions.get(questionIndex).answerIndex == questions
                    .get(questionIndex).chosenIndex;

            // == binds tighter than &, so this is "answer was right" and "this button is the
            // chosen one".
            boolean isGivenAnswerCorrectAndPick = isGivenAnswerCorrect & i == questions.get(questionIndex).chosenIndex;

            if (isGivenAnswerCorrectAndPick) {
                t_score.setText(getString(R.string.score) + ": "
                        + questions.get(questionIndex).scoreRight);
                if (i == questions.get(questionIndex).answerIndex)
                    buttonDynamic.setBackgroundColor(ContextCompat
                            .getColor(getApplicationContext(),
                                    R.color.LightGreen));
            }

            boolean isGivenAnswerWrong = !(questions.get(questionIndex).answerIndex == questions
                    .get(questionIndex).chosenIndex);

            // A missing pick is also "not equal to the answer", so this extra check keeps it out
            // of the wrong-pick case.
            boolean isGivenAnswerWrongAndPicked = isGivenAnswerWrong & questions.get(questionIndex).chosenIndex != -1;

            if (isGivenAnswerWrongAndPicked) {
                t_score.setText(getString(R.string.score) + ": "
                        + questions.get(questionIndex).scoreWrong);
                if (i == questions.get(questionIndex).chosenIndex)
                    buttonDynamic.setBackgroundColor(ContextCompat
                            .getColor(getApplicationContext(),
                                    R.color.LightPink));
                // The answer is coloured after the pink, but in this case the chosen index and the
                // answer index differ, so no button gets both colours.
                if (i == questions.get(questionIndex).answerIndex)
                    buttonDynamic.setBackgroundColor(ContextCompat
                            .getColor(getApplicationContext(),
                                    R.color.LightGreen));
            }

            if (-1 == questions.get(questionIndex).chosenIndex) {
                t_score.setText(getString(R.string.score) + ": " + 0);
                if (i == questions.get(questionIndex).answerIndex) {
                    buttonDynamic.setBackgroundColor(ContextCompat
                            .getColor(getApplicationContext(),
                                    R.color.LightGreen));
                } else {
                    buttonDynamic.setBackgroundColor(ContextCompat
                            .getColor(getApplicationContext(),
                                    R.color.LightYellow));
                }

            }

            buttonDynamic.setPadding(4, 4, 4, 4);
            // Same id scheme as in showQuestion, so the layout rules below can refer to earlier
            // buttons.
            buttonDynamic.setId(firstButtonId + i);

            buttonDynamic.setLayoutParams(
                    new RelativeLayout.LayoutParams(buttonWidth, buttonHeight)
            );

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) buttonDynamic.getLayoutParams();

            // The first button goes to the top left. A button at a multiple of numOfColumn starts
            // a new row below the button numOfColumn places earlier. Every other button sits right
            // of the previous one, in the top row or below the button above. With 3 columns,
            // button 3 goes below 0 at the left edge, and button 4 goes right of 3 and below 1.
            if (i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                // row_flag counts the rows started, so the test matches exactly at 3, 6, 9 and so
                // on for 3 columns.
                if (i == numOfColumn * row_flag) {
                    params.addRule(RelativeLayout.BELOW, firstButtonId + i
                            - numOfColumn);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    row_flag++;

                } else {
                    params.addRule(RelativeLayout.RIGHT_OF, firstButtonId + i
                            - 1);

                    if (i < numOfColumn) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    } else {
                        params.addRule(RelativeLayout.BELOW, firstButtonId + i
                                - numOfColumn);
                    }
                }
            }
            params.setMargins(marginHorizontal, marginVertical, marginHorizontal,
                    marginVertical);
            buttonDynamic.setPadding(buttonPadding, buttonPadding, buttonPadding,
                    buttonPadding);
            buttonDynamic.setLayoutParams(params);
            buttonWrapper.addView(buttonDynamic);

        }

    }

    /**
     * The wrappers must be looked up in the new layout before showQuestion clears and fills them;
     * the countdown starts only after the first question is on screen.
     */
    private void startTest() {

        setContentView(R.layout.activity_gen_test);
        state = 1;

        runningScore = 0;

        resultString = " ";

        questionWrapper = (RelativeLayout) findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);

        showQuestion();

        startTestTimer();
    }

    /**
     * Save the score of the finished test
     */
    private void saveResult() {

        // The guard stops a second save of the same run, for example when the timer ends and a
        // back press arrives for the same test.
        if (!resultDone) {

            resultDone = true;
            currentScore = runningScore;

            // | on booleans evaluates both sides; on the first run the best score is set whatever
            // the score is.
            if (currentScore > bestScore | nRun == 0) {

                bestScore = currentScore;
            }
            // avg(m) = (avg(m-1)*(m-1) + x(m))/m
            if (nRun == 0) {
                scoreMean = currentScore;
            } else {
                // Example: nRun = 2, mean 4, score 7 gives (4 * 2 + 7) / 3 = 5.
                scoreMean = (scoreMean * nRun + currentScore)
                        / (nRun + 1);
            }
            // The variance uses the mean already updated above. With nRun = 1 it becomes the
            // squared gap of the second score. With more runs, nRun = 2, old variance 2, new mean
            // 5 and score 7 give (2 * 1 + 4) / 2 = 3. With nRun = 0 the loaded value stays.
            if (nRun == 1) {
                scoreVar = ((scoreMean - currentScore) * (scoreMean - currentScore));
            } else if (nRun > 1) {

                scoreVar = (scoreVar * (nRun - 1) + (scoreMean - currentScore) * (scoreMean - currentScore))
                        / nRun;
            }

            lastScore = currentScore;

            // Incremented last, because the formulas above need the count before this run.
            nRun++;

            // Each key carries the test key, so every test type and sub type keeps its own
            // history; onCreate reads the same keys.
            prefsEditor.putInt("mNRunGenTest" + testKey, nRun);
            prefsEditor.putFloat("mScoreMean" + testKey, (float) scoreMean);
            prefsEditor.putFloat("mScoreVar" + testKey, (float) scoreVar);
            prefsEditor.putInt("mScoreLast" + testKey, lastScore);
            prefsEditor.putInt("mScoreBest" + testKey, bestScore);
            prefsEditor.putFloat("mDifficulty" + testKey, (float) difficulty);
            prefsEditor.commit();

            // The CSV gets the same mean and variance just stored.
            logResult(csvFileName, lastScore, (float) scoreMean, (float) scoreVar);

            // The server reply is handled by handleStatResponse, so a submission can also refresh
            // the population figures.
            SubmitResultTask task = new SubmitResultTask();
            task.execute(new String[] { "https://stats.example/submit" });

        }

    }


    /**
     * Builds a new question, appends it to the shared list and draws it; the click handler reads
     * the last list element, so the question shown must be the one appended last.
     */
    private void showQuestion() {

        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();

        // Get a question object
        TextView tview = (TextView) findViewById(R.id.gen_test_question);
        tview.setText(questionText);
        // The stored difficulty is mapped to sqrt(d + 1) - 1, so it grows more slowly at the top:
        // d = 0 gives 0, d = 3 gives 1 and d = 8 gives 2.
        IqQuestion question = new IqQuestion(testType, testSubType, Math.sqrt(difficulty + 1) - 1);

        if (QBook.DEBUG) {
            Log.d("GenTest2", "" + Arrays.toString(question.choices));
        }

        // Added as soon as it is shown, so the review also holds the question on screen when the
        // time runs out.
        questions.add(question);

        // Get the image composition
        Bitmap bMap = question.renderQuestion();
        Bitmap[] bitmapArray = question.renderChoices();

        // Create an ImageView to display the generated bitmap
        ImageView imageV = new ImageView(this);
        imageV.setImageBitmap(bMap);
        imageV.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        // displayWidth * 3 is int math before the division by 6.0; a width of 1080 gives a 540 px
        // tall image.
        RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(
                displayWidth, (int) (displayWidth * 3 / 6.0));
        imageV.setLayoutParams(paramsImage);

        questionWrapper.addView(imageV);

        // Getting the total number of columns
        int numOfColumn = question.columnCount;

        // Calculate the width of each grid.
        int cellWidth = cellWidth(numOfColumn, marginHorizontal, 0);
        int cellHeight = cellHeight(
                (int) Math.ceil((float) question.optionCount / numOfColumn),
                marginVertical, 0);

        int row_flag = 1;
        for (int i = 0; i < question.optionCount; i++) {
            ImageButton buttonDynamic = new ImageButton(this);
            buttonDynamic.setScaleType(ImageView.ScaleType.CENTER);
            buttonDynamic.setAdjustViewBounds(true);
            buttonDynamic.setImageBitmap(bitmapArray[i]);
            buttonDynamic.setPadding(4, 4, 4, 4);
            // The ids restart at firstButtonId for each question. buttonWrapper.removeAllViews()
            // above removes the old buttons first, so the ids never repeat in the view tree.
            buttonDynamic.setId(firstButtonId + i);
            // During the test the buttons fill the whole cell, unlike the smaller buttons in the
            // review.
            buttonDynamic.setLayoutParams(new RelativeLayout.LayoutParams(
                    cellWidth, cellHeight));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonDynamic
                    .getLayoutParams();

            if (i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                if (i == numOfColumn * row_flag) {
                    params.addRule(RelativeLayout.BELOW, firstButtonId + i
                            - numOfColumn);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    row_flag++;
                } else {
                    params.addRule(RelativeLayout.RIGHT_OF, firstButtonId + i
                            - 1);

                    if (i < numOfColumn) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    } else {
                        params.addRule(RelativeLayout.BELOW, firstButtonId + i
                                - numOfColumn);
                    }
                }
            }
            params.setMargins(marginHorizontal, marginVertical, marginHorizontal,
                    marginVertical);

            buttonDynamic.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

            // Register the onClick listener to handle button responses
            final int correctAnswerVariableIndex = question.answerIndex;
            final int currentButtonIndex = i;
            buttonDynamic.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // A right answer adds scoreRight and raises the difficulty used by the next
                    // question.
                    if (correctAnswerVariableIndex == currentButtonIndex) {
                        v.setBackgroundColor(ContextCompat.getColor(
                                getApplicationContext(), R.color.LightGreen));
                        runningScore += questions.get(questions.size() - 1).scoreRight;
                        difficulty += difficultyStepUp;

                    } else {
                        v.setBackgroundColor(ContextCompat.getColor(
                                getApplicationContext(), R.color.LightPink));
                        // A wrong answer adds scoreWrong, and the running score is held at 0 or
                        // above.
                        runningScore += questions.get(questions.size() - 1).scoreWrong;
                        // The step down is negative; difficulty stops at 0, the lowest starting difficulty.
                        difficulty = Math.max(0, difficulty + difficultyStepDown);
                        if (runningScore < 0) {
                            runningScore = 0;
                        }
                    }
                    // Disable all the button
                    for (int i = 0; i < questions.get(questions.size() - 1).optionCount; i++) {
                        View disableButton = findViewById(firstButtonId + i);
                        disableButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Disable all button after an option is selected
                            }
                        });
                    }
                    // Recorded for the review screen.
                    questions.get(questions.size() - 1).chosenIndex = currentButtonIndex;
                    // The test countdown stops during the pause; answerTimer shows the next
                    // question and restarts it.
                    answerTimeLeft = answerDelay;
                    stopTestTimer();
                    startAnswerTimer();

                }
            });

            buttonDynamic.setLayoutParams(params);
            buttonWrapper.addView(buttonDynamic);

        }
    }


    /**
     * Sends the test key and a hash: hex(sha256(hex(sha256(test key plus a fixed suffix)))).
     */
    private HashMap statParams() {
        HashMap<String, String> hashMap = new HashMap<>();
        String mTestID = testKey;
        String saltedId = mTestID + "YOUR_SALT_HERE";
        String rHash = WebUtil.toHex(WebUtil.sha256(WebUtil.toHex(WebUtil.sha256(saltedId))));
        hashMap.put("testID", mTestID);
        hashMap.put("rHash", rHash);
        return hashMap;
    }

    /**
     * The hash covers test id, user id, result string and last score in that order, plus a fixed
     * suffix, so any change to a field or its order changes rHash.
     */
    private HashMap submitParams() {

        HashMap<String, String> hashMap = new HashMap<String, String>();
        String mUserID = QBook.userId;
        String mTestID = testKey;
        String mResultString = resultString;
        String mLastScore = Integer.toString(lastScore);
        String saltedId = mTestID + mUserID + mResultString + mLastScore + "YOUR_SALT_HERE";

        String rHash = WebUtil.toHex(WebUtil.sha256(WebUtil.toHex(WebUtil.sha256(saltedId))));
        hashMap.put("testID", mTestID);
        hashMap.put("userID", mUserID);
        hashMap.put("results", mResultString);
        hashMap.put("score", mLastScore);

        // Masked test id, XORed with a fixed key
        String unc = "WZ" + QBook.buildTag + "PN";
        byte[] uncArr = unc.getBytes();

        byte[] maskArr = "YOUR_XOR_MASK_PLACEHOLDER_YOUR_XOR_MASK_PLACEHOLDER_YOUR_XOR_MASK_PLACEHOLDER_YOUR_XOR_MASK_PLACEHOLDER_"
                .getBytes();

        // Each byte is XORed with the mask byte at the same position, so the mask must have at
        // least as many bytes as the tag, or the loop throws ArrayIndexOutOfBoundsException. Both
        // getBytes and new String use the platform default charset.
        for (int i = 0; i < uncArr.length; i++) {
            uncArr[i] ^= maskArr[i];
        }

        hashMap.put("u", new String(uncArr));
        hashMap.put("rHash", rHash);

        return hashMap;
    }

    /**
     * The asset HTML is loaded with a base URL in the same html asset folder, so relative
     * references in the page resolve there. Wide viewport and overview mode fit the page to the
     * dialog's width.
     */
    private void showMoreInstruction() {

        if (htmlAsset.length() > 0) {
            AlertDialog.Builder webDialog = new AlertDialog.Builder(
                    this);
            LayoutInflater content = getLayoutInflater();
            final LinearLayout subView = (LinearLayout) content.inflate(
                    R.layout.webview_dialog, null);
            final WebView mWebView = (WebView) subView
                    .findViewById(R.id.test_desc_dialog_html);
            String htmlAssetPrefix = "html/";
            String path = htmlAssetPrefix + htmlAsset;

            mWebView.loadDataWithBaseURL("file:///android_asset/html/",
                TestUtil.readTextAsset(getApplicationContext().getAssets(),
                            path), null, "UTF-8", null);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            webDialog.setView(subView);
            webDialog.setTitle(getString(R.string.Sample_test) + ":");
            webDialog.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            dialog.dismiss();

                        }
                    });

            AlertDialog alert = webDialog.create();
            alert.show();
        }
    }

    /**
     * Every back action increments the shared back counter, then acts on the current state.
     */
    private void onBackAction() {

        QBook.backCount = QBook.backCount + 1;

        switch (state) {
            case 0:
                // Every back action here counts toward the ad interval. When the ad branch runs,
                // returnToMenu is not called here. The listener registered in onCreate calls it
                // from onAdClosed().
                if (QBook.interstitialAd != null && QBook.interstitialAd.isLoaded()
                        && QBook.showPaperFoldingTestAd && (QBook.backCount % QBook.adPeriod == 0)) {
                    QBook.refreshAds();
                } else {
                    returnToMenu();
                }
                break;
            case 1:
                // state is set to 0 before saving; saveResult is guarded by resultDone, so a run
                // already saved by the timer is not saved twice.
                state = 0;
                stopTestTimer();
                stopAnswerTimer();
                saveResult();
                showStartScreen();

                break;
            case 2:
                state = 0;
                showStartScreen();
                break;
            case 3:
                // Exit without a score: the timers stop, but saveResult is not called.
                state = 0;
                stopTestTimer();
                stopAnswerTimer();
                showStartScreen();
                break;
            default:
                returnToMenu();
                break;
        }

    }

    /**
     * Exit sets state 3, so the run is thrown away. "Exit and score" sets state 1, so onBackAction
     * saves it. Resume only closes the dialog, and the timers keep running during it.
     */
    private void showExitDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.Resume) + "/"
                + getString(R.string.Exit) + "?");
        dialog.setMessage(getString(R.string.Do_you_want_to_exit_the_test_early));

        dialog.setPositiveButton(getString(R.string.Exit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int which) {

                        diag.dismiss();
                        // Exit without saving the result
                        state = 3;
                        onBackAction();
                    }
                });

        dialog.setNeutralButton(getString(R.string.Exit) + " "
                        + getString(R.string.And) + " "
                        + getString(R.string.score),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int which) {

                        diag.dismiss();
                        state = 1;
                        onBackAction();

                    }
                });

        dialog.setNegativeButton(getString(R.string.Resume),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int which) {

                        diag.dismiss();
                    }
                });
        AlertDialog alert_dialog = dialog.create();
        alert_dialog.show();

    }

    public boolean fileExists(Context context, String fname) {
        // getFileStreamPath points into the app's private files folder, the same place
        // openFileOutput writes to.
        File file = context.getFileStreamPath(fname);
        if (file == null || !file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    void startTestTimer() {
        isTestTimerRunning = true;
        // A tick still posted (onCreate started the test, then onResume starts it again) is
        // removed, so only one chain of ticks runs.
        mHandler.removeCallbacks(testTimer);
        // The first tick runs at once on the calling thread, and it posts the next one itself.
        testTimer.run();
    }

    void stopTestTimer() {
        mHandler.removeCallbacks(testTimer);
        isTestTimerRunning = false;
    }

    void startAnswerTimer() {
        // The flag is set before the first tick runs at once, so a tick that ends the delay
        // clears it.
        isAnswerTimerRunning = true;
        // The first tick runs at once; later ticks are posted by the runnable.
        answerTimer.run();
    }

    void stopAnswerTimer() {
        mHandler.removeCallbacks(answerTimer);
        isAnswerTimerRunning = false;
    }

    /**
     * Mental arithmetic goes back to its test list; every other type goes to the first page.
     */
    public void returnToMenu() {
        Intent intent;
        switch (testType) {
            case 1:
                intent = new Intent(this, FirstPage.class);
                break;
            case 2:
                intent = new Intent(this, MentalArtTestList.class);
                break;
            default:
                intent = new Intent(this, FirstPage.class);
                break;
        }
        startActivity(intent);
    }

    /**
     * The order matters: the Handler must exist before any timer starts, and the test key,
     * preferences and state must be set before the screen for the restored state is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int mDisplayWidth = displaySize.x;
        int mDisplayHeight = displaySize.y;

        // Sizes scaled from a 1440 px wide display
        fontSizeLarge = (int) (14.0 * mDisplayWidth / 1440.0F) + 20;
        fontSizeMedium = (int) Math.round(fontSizeLarge * 20.0 / 26.0);
        fontSizeSmall = (int) Math.round(fontSizeLarge * 16.0 / 26.0);
        marginHorizontal = (int) Math.round(8.0 * mDisplayWidth
                / 1440.0F);
        marginVertical = (int) Math.round(8.0 * mDisplayWidth / 1440.0F);
        buttonPadding = (int) Math.round(6.0 * mDisplayWidth / 1440.0F) + 2;
        marginSmallHorizontal = (int) Math.round(4.0 * mDisplayWidth / 1440.0F);
        marginSmallVertical = (int) Math.round(4.0 * mDisplayWidth / 1440.0F);
        imagePadding = (int) Math.round(4.0 * mDisplayWidth / 1440.0F) + 4;

        if (QBook.DEBUG) {
            Log.i("GenTest2", "Display Height:" + mDisplayHeight
                    + ", Display Width:" + mDisplayWidth + ", Font Size Large:"
                    + fontSizeLarge + ", Font size medium:" + fontSizeMedium);
        }

        // Setup handler for updating UI.
        mHandler = new Handler();

        QBook.initAds(getApplicationContext());

        if (QBook.LOG_ENABLED) {
            QBook.requestAd();
        }

        if (QBook.interstitialAd != null) {
            // Closing the ad returns to the menu, which completes the back action started in
            // onBackAction.
            QBook.interstitialAd.setAdListener(
                new AdListener() {
                        @Override
                        public void onAdClosed() {
                            returnToMenu();
                        }
                    }
            );
        }

        // The static list is created once and then kept across instances, so a review can show
        // questions from an earlier instance.
        if (questions == null) {
            questions = new ArrayList<IqQuestion>();
        }

        // Main category of test
        Intent intent = getIntent();
        // Without an extra, the paper folding test is used.
        testType = intent.getIntExtra("testTypeID", 1);

        // Sub test ID
        testSubType = intent.getIntExtra("testTypeSubID", 0);

        generator = new IqQuestion(testType, testSubType, 3.0);

        String keyPrefix;
        // Test properties
        switch (testType) {
            case 1:
                keyPrefix = "PF";
                testTitle = this.getString(R.string.Paper_folding);
                htmlAsset = "spt3_cube.html";
                shortInstruction = this
                        .getString(R.string.Paper_folding_short_instr);
                questionText = this.getString(R.string.paper_folding_question);
                abilityName = this.getString(R.string.Spatial_ability);
                break;
            case 2:
                // The time limit is part of the key, so mental arithmetic with different time
                // limits keeps separate statistics.
                keyPrefix = "MART_T" + generator.getTimeLimit();
                testTitle = this.getString(R.string.Mental_arithmetic);
                htmlAsset = "";
                shortInstruction = this.getString(R.string.Mental_arithmetic_short_instr);
                questionText = " ";
                abilityName = this.getString(R.string.Mental_arithmetic);
                break;
            default:
                keyPrefix = "DEMO_";
                testType = 0;
                testSubType = 0;
                testTitle = "Demo";
                htmlAsset = "";
                shortInstruction = "Demo test.";
                questionText = "";
                abilityName = "Demo test ability";
                // The demo sets this before the preferences are read below, so 2.0 becomes the
                // default difficulty; the other types default to 0.
                difficulty = 2.0;
                difficultyStepUp = 1.0;
                difficultyStepDown = -1.0;
                break;
        }

        // For example "PF_0", or "PF_0_Debug" in debug builds, which gives the CSV name
        // "LogPF_0.csv".
        testKey = keyPrefix + "_" + testSubType;
        if (QBook.DEBUG) {
            testKey += "_Debug";
        }
        csvFileName = "Log" + testKey + ".csv";

        // Drop stored questions of another test type
        Boolean noStoredQuestions = questions == null;
        if (!noStoredQuestions) {
            if (questions.size() != 0) {
                int stored = questions.get(0).kind;
                if (stored != testType)
                    questions.clear();
            }
        }

        prefs = getSharedPreferences("GenTest", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults when nothing is stored yet: mean 3, variance 4, last and best score 3, no runs.
        scoreMean = prefs.getFloat("mScoreMean" + testKey, 3.0F);
        scoreVar = prefs.getFloat("mScoreVar" + testKey, 4.0F);
        lastScore = prefs.getInt("mScoreLast" + testKey, 3);
        bestScore = prefs.getInt("mScoreBest" + testKey, 3);
        nRun = prefs.getInt("mNRunGenTest" + testKey, 0);
        difficulty = prefs.getFloat("mDifficulty" + testKey, (float) difficulty);

        populationMean = prefs.getFloat("mScoreMeanPopulation" + testKey, 0.0F);
        populationVar = prefs.getFloat("mScoreVarPopulation" + testKey, 0.0F);
        rxFromServer = prefs.getInt("mRxFromServer" + testKey, 0);
        showThePopulationStat = prefs.getInt("mShowThePopulationStat" + testKey, 0);

        if (QBook.DEBUG) {
            Log.i("GenTest2", "mNRun" + nRun);
        }

        // Set initial mean to 3.0
        if (nRun == 0) {
            isFirstRun = true;
            scoreMean = 3.0;
        } else {
            isFirstRun = false;
        }

        state = 0;

        // Restore the state of running properties
        if (savedInstanceState == null) {
            state = 0;
        } else {
            // A restored state 1 starts a fresh test screen, with the running score reset by
            // startTest, instead of going on with the interrupted question.
            state = savedInstanceState.getInt("mState");
            questionIndex = savedInstanceState.getInt("mQuestionIndex");

        }

        // Get the stat first on create, then completely rely on the sharedPreferences
        FetchStatTask statTask = new FetchStatTask();
        // One fetch per creation; later start screens use the cached values unless the user taps
        // refresh.
        statTask.execute(new String[] { "https://stats.example/q_stat" });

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
        // Intercept the back button pressed event
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {

            if (state == 1) {
                showExitDialog();
            } else {
                onBackAction();
            }

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem thisItem) {
        switch (thisItem.getItemId()) {
            // The up button in the action bar behaves like the back key.
            case android.R.id.home:
                if (state == 1) {
                    showExitDialog();
                } else {
                    onBackAction();
                }
                break;

            default:
                return super.onOptionsItemSelected(thisItem);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (QBook.DEBUG) {
            Log.i("GenTest2", "on Pause");
        }
        // Stop the timers but remember that they were running
        if (isTestTimerRunning == true) {
            // stopTestTimer clears the flag, so it is set back to true; onResume reads it to
            // restart the timer.
            stopTestTimer();
            isTestTimerRunning = true;
        }

        if (isAnswerTimerRunning == true) {
            stopAnswerTimer();
            isAnswerTimerRunning = true;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (QBook.DEBUG) {
            Log.i("GenTest2", "on Resume, mState: " + state + "mIsTimer1Running: " + isTestTimerRunning);
        }

        // Timers are restarted only while a test is running.
        if (state == 1) {
            if (isTestTimerRunning) {
                startTestTimer();
            }
            if (isAnswerTimerRunning) {
                startAnswerTimer();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the mode and review index go into the bundle; the questions themselves are kept in
        // the static list.
        savedInstanceState.putInt("mState", state);
        savedInstanceState.putInt("mQuestionIndex", questionIndex);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Post result to the server
     */
    private class SubmitResultTask extends AsyncTask {

        protected String doRequest(String... addr) {

            HashMap<String, String> hashMap = submitParams();
            // Only the first address is used; the form fields come from submitParams.
            String response = WebUtil.postForm(addr[0], hashMap);
            if (QBook.DEBUG) {
                Log.i("GenTest2", "Gen Test submission:" + hashMap.toString());
            }

            return response;

        }

        protected void handleResult(String response) {
            handleStatResponse(response);

        }

        @Override
        protected Object doInBackground(Object[] test) {
            return doRequest((String[]) test);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResult((String) response);
        }
    }

    /**
     * Get stat from the server
     */
    private class FetchStatTask extends AsyncTask  {

        protected String doRequest(String... addr) {

            HashMap<String, String> hashMap = statParams();
            // The reply string goes unchanged to onPostExecute, which parses it on the UI thread.
            String response = WebUtil.postForm(addr[0], hashMap);
            if (QBook.DEBUG) {
                Log.i("GenTest2", "Mem Test getStat:" + hashMap.toString());
            }

            return response;

        }

        protected void handleResult(String response) {
            handleStatResponse(response);

        }

        @Override
        protected Object doInBackground(Object[] test) {
            return doRequest((String[]) test);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResult((String) response);
        }
    }

}
