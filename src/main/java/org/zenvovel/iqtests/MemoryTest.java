/*
 * Runs a sequence-memory test in which a random sequence of digits, letters or animal pictures is
 * shown for a countdown and the user then rebuilds it from a grid of choice buttons. The screen
 * field tracks the start, question and answer screens, and two Handler runnables drive the
 * memorising countdown and the end-of-session countdown. After each round, checkAnswers decides
 * whether the next round is one item longer or shorter, or whether the session ends. submitResult
 * folds the session score into per-test running statistics in SharedPreferences, appends a CSV
 * history row and posts the results in the background, and the server reply refreshes the
 * population statistics on the start screen. Every preference key and the log file name carry
 * testKey, so each alphabet type and size keeps its own history.
 */
package org.zenvovel.iqtests;

import android.content.Context;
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
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * One instance drives whole sessions. Round state is rebuilt by startQuestions and
 * buildQuestionGrid, while score statistics live in preferences and in several static fields.
 */
public class MemoryTest extends AppCompatActivity {
    /**
     * Replaced in onCreate by the memTestAlphabetSize intent extra. It sets how many choice
     * buttons appear (plus one back button) and the range of random targets. It must not exceed
     * the label array in use: 10 for digits, 26 for letters.
     */
    private int alphabetSize = 10;  // Number of digits, letters or pictures
    /**
     * The choice grid wraps after this many buttons per row.
     */
    private final int choiceColumns = 3;
    /**
     * Set in onCreate to the floor of the running mean score, then moved up or down by one each
     * round. It never drops below 1.
     */
    private int sequenceLength = 4;
    /**
     * The question slots wrap onto a new row after this many slots.
     */
    private final int gridColumns = 8;
    /**
     * The three font sizes are recomputed in onCreate from the display width, so these initial
     * values only hold until then.
     */
    private int largeFontSize = 26;
    private int mediumFontSize = 20;
    private int smallFontSize = 16;
    /**
     * Filled by the start screen's global layout listener and still 0 before the first
     * measurement. The choice button height is derived from it.
     */
    private static int layoutHeight = 0;
    private static int layoutWidth = 0;

    /**
     * All margins and paddings below are rescaled in onCreate to the display width, taking 1440
     * pixels as the reference.
     */
    private int choiceMarginH = 8;
    private int choiceMarginV = 8;
    private int choicePadding = 8;
    private int questionMarginH = 4;
    private int questionMarginV = 4;
    private int questionPadding = 4;

    /**
     * The text shown for each alphabet index, either digits or letters. Picture tests set it to
     * letters but draw from bitmaps instead.
     */
    private String[] labels;
    private String alphabetName;
    /**
     * The order puts "0" last, so index 9 shows 0.
     */
    private String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z"};
    /**
     * Only loaded for the picture alphabet, from one image sheet in assets.
     */
    private Bitmap[] bitmaps;
    private int memTestType = ALPHABET_NUM;
    private Object[] items;
    /**
     * Maps a choice index (0 to alphabetSize-1) to an index into labels or bitmaps. Text tests use
     * a TestUtil.range, pictures a random sample, and the mapping is sent with the results as
     * indInAlphabet.
     */
    private int[] alphabetOrder;
    /**
     * These are the values expected in the memTestType intent extra.
     */
    private static final int ALPHABET_NUM = 0;
    private static final int ALPHABET_ENG = 1;
    private static final int ALPHABET_IMG = 2;

    /**
     * handleBack branches on this value: leave the activity, abandon the round, or submit the
     * session.
     */
    private enum Screen {
        startScreen,
        questionScreen,
        answerScreen} Screen screen = Screen.startScreen;

    /**
     * Both arrays hold raw choice indices, before the alphabetOrder mapping, and each has
     * sequenceLength entries. Holding the same kind of index is what lets checkAnswers compare
     * them directly.
     */
    private int [] correctAnswers;
    private int [] userAnswers;
    private int []questionFlags=new int[100];
    private int []answerFlags=new int[100];
    /**
     * Set by checkAnswers after every round. submitResult then uses the value from the last round
     * as the session score.
     */
    private int currentScore;
    /**
     * The number of countdown ticks left while the sequence is shown. buildQuestionGrid resets it
     * to sequenceLength + 1.
     */
    private int timeLeft = 9;
    /**
     * The number of ticks left before a session ending with Back is submitted automatically.
     */
    private int endTimeLeft = 4;
    /**
     * The delay between ticks of both countdowns.
     */
    public int delayMillis = 1000;
    private ArrayList<TextView> questionViews;
    private ArrayList<TextView> choiceButtons;
    private int inputPosition = 0; // 0 if it is at the first question
    /**
     * 2 is set by checkAnswers, and choice and back taps are ignored until startInputPhase sets 1
     * again.
     */
    private int inputState = 0; // 0 is animation state; 1 is user response state
    private int startRequested = 0; //0 initial; 1 requested
    RelativeLayout questionWrapper;
    RelativeLayout buttonWrapper;
    /**
     * Becomes true when a round fails after at least one passed round in the session. The Next
     * button then turns into Back and the end countdown starts.
     */
    private Boolean showBack = false;
    private Boolean passedOnce = false;

    //Psychometric attributes
    private static SharedPreferences prefs;
    /**
     * Both prefs and editor are assigned in onCreate, and every save goes through this one editor
     * followed by commit.
     */
    private static SharedPreferences.Editor editor;
    /**
     * The suffix of every preference key, part of the CSV file name, and the testID sent to the
     * server.
     */
    private static String testKey = "";
    /**
     * A JSON fragment that grows by two arrays per round. Each session resets it to a single
     * space, and submitResult wraps it in braces.
     */
    private static String results = "test";

    /**
     * Running mean and variance over submitted sessions. onCreate overwrites these defaults with
     * saved values.
     */
    private double meanScore = 0;
    private double varianceScore = 4;
    /**
     * Static, so it is shared across instances; buildSubmitParams sends it as the score.
     */
    private static int lastScore = 0;
    private int bestScore = 0;
    /**
     * The error count of the last checked round. -1 means no round yet and -2 means the last round
     * was abandoned; only 0 (grow) and positive values (shrink) change sequenceLength.
     */
    private int lastResult = -1;
    /**
     * The number of submitted sessions. It gates the score text, the spread shown, and the history
     * button (enabled after more than five).
     */
    private int runCount = 0;

    private ProgressBar progressBar;
    /**
     * Static population statistics, loaded from preferences in onCreate and replaced by each
     * server reply.
     */
    private static float populationMean = 0;
    private static float populationVar = 0;
    /**
     * 1 marks an accepted server reply; only then are the statistics saved and shown.
     */
    private static int rxFromServer = 0;
    private static int populationSubmissions = 0;
    /**
     * A server flag deciding whether population numbers are shown outside debug builds.
     */
    private static int showPopulationStat = 0;

    /**
     * The app-private CSV log, named Log + testKey + .csv.
     */
    private String csvFileName = "";
    private Boolean firstRun = true;
    /**
     * Guards submitResult against running twice for one session; each checkAnswers sets it back to
     * false.
     */
    private Boolean finished = false;
    /**
     * Numbers the per-round keys in results (cai0, uai0, cai1, …) and is reset by startQuestions.
     */
    private int answerCount = 0;

    /**
     * Height of one choice button when the given rows share half of layoutHeight, which stays 0
     * until the start layout has been measured.
     * Example: layoutHeight 1600, 4 rows, margin 8, padding 0 gives (800 - 64) / 4 = 184.
     */
    private int computeChoiceHeight(int rows, int margin, int padding) {
        return ((layoutHeight / 2 - padding * 2 - (margin * 2) * rows) / rows);
    }

    /**
     * Uses the full display width, not the measured layout. Example: width 1080, 3 columns, margin
     * 6, padding 0 gives (1080 - 36) / 3 = 348.
     */
    private int computeCellWidth(int columns, int margin, int padding) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width;
        width = size.x;
        return ((width - padding * 2 - (margin * 2) * columns) / columns);
    }

    /**
     * Builds the comparison text through TestUtil, labelled with the working memory string.
     */
    private String formatScoreText(double mPopulationMean, double mPopulationVar, double meanScore)
    {
        String scoreText = "";
        scoreText = TestUtil.getAbilityMessage(getApplicationContext(), getString(R.string.working_memory),
                mPopulationMean, mPopulationVar, meanScore);
        return scoreText;
    }

    // Fetches the population statistics in the background
    private class StatTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread. It posts the test id and its hash to the URL given to execute
         * and hands the raw reply to onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(String... urls) {
            HashMap<String, String> params = buildStatParams();
            String result = WebUtil.postForm(urls[0], params);
            if (QBook.DEBUG) {
                Log.i("MemoryTest", "Mem Test getStat:" + params.toString());
            }
            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Replies from the refresh request go through the same parsing and saving as
            // submission replies.
            loadPopulationStats(result);
        }
    }


    // Submits the result in the background
    private class SubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // The parameters are built when the task runs, so they read results and lastScore as
            // they stand at that moment.
            HashMap<String, String> params = buildSubmitParams();
            String result = WebUtil.postForm(urls[0], params);
            if (QBook.DEBUG) {
                Log.i("MemoryTest", "Mem Test submission:" + params.toString());
            }
            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            loadPopulationStats(result);
        }
    }


    /**
     * Parses the reply's rx, mean, var, n and sh fields into the static fields. They are saved to
     * preferences and pushed to the start screen only when rx is 1.
     */
    private void loadPopulationStats(String result)
    {
        rxFromServer = WebUtil.getJsonInt(result, "rx");
        populationMean = (float) WebUtil.getJsonDouble(result, "mean");
        populationVar = (float) WebUtil.getJsonDouble(result, "var");
        populationSubmissions = WebUtil.getJsonInt(result, "n");
        showPopulationStat = WebUtil.getJsonInt(result, "sh");
        if (QBook.DEBUG) {
            Log.i("MemoryTest", result);
            Log.i("MemoryTest", "rx:" + rxFromServer);
            Log.i("MemoryTest", "Mean population score:" +
                    String.format("%.1f", populationMean));
        }

        if (rxFromServer == 1) {
            editor.putFloat("mScoreMeanPopulation" + testKey, populationMean);
            editor.putFloat("mScoreVarPopulation" + testKey, populationVar);
            editor.putInt("mShowThePopulationStat" + testKey, showPopulationStat);
            editor.putInt("mRxFromServer" + testKey, rxFromServer);
            editor.commit();
            // If the question layout is showing when the reply arrives, the start-screen views are
            // missing, findViewById returns null and the update throws. The catch drops that
            // error, and the saved values appear on the next start screen.
            try {
                updateUserScoreView();
                updatePopulationStatView();
            } catch (Exception ex) {
            }
        };//successful
    }

    /**
     * Opens the app-private file in append mode, creating it if absent. An IOException is only
     * logged in debug builds, so the row is silently lost.
     */
    private void appendFile(Context context, String filename, String mContent) {
        try {
            FileOutputStream outputStream;
            outputStream = context.openFileOutput(filename, Context.MODE_APPEND);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(mContent);
            outputStreamWriter.close();
        } catch (IOException e) {
            if (QBook.DEBUG)
                Log.d("MemoryTest", "File append failed: " + e.toString());
        }
    }

    /**
     * MODE_PRIVATE replaces any existing content of the file.
     */
    private void writeFile(Context context, String filename, String content) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(content);
            outputStreamWriter.close();
        } catch (IOException e) {
            if (QBook.DEBUG)
                Log.d("MemoryTest", "File write failed: " + e.toString());
        }
    }

    /**
     * Looks in the app's private files directory, the same place openFileOutput writes.
     */
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Joins the values with commas and no quoting. Example: {"a","b","c"} gives "a,b,c", and an
     * empty array gives "".
     */
    private String joinItems(String[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            builder.append(items[i]);
            if (i != items.length - 1) {
                builder.append(',');
            }
        }

        return builder.toString();
    }

    /**
     * The header is written only when the file is created. Rows are separated by CRLF with no
     * trailing break, which is why each append starts with "\r\n".
     */
    private void appendCsvRow(Context context, String filename, String [] csvNames, String [] csvValues){

        String csvHeader = joinItems(csvNames);
        String csvDataRow = joinItems(csvValues);
        // If the file already exists, append, otherwise create it with header and content
        if(fileExists(context, filename)) {
            appendFile(context, filename, "\r\n" + csvDataRow);
        } else {
            writeFile(context, filename, csvHeader + "\r\n" + csvDataRow);
        }
    }

    /**
     * Writes one CSV row with the Unix time, the local date, the score and two statistics.
     * submitResult passes the user's own running mean and variance here.
     */
    private void logResult(String mFileName, int mScore, float mScoreMeanPopulation, float mScoreVarPopulation) {
        String [] dataNames = new String[5];
        String [] dataValues = new String[5];
        // Seconds since the epoch, from integer division of the millisecond clock.
        Long timeStamp = System.currentTimeMillis()/1000L;
        dataNames[0] = "UTIME";
        dataValues[0] = timeStamp.toString();
        dataNames[1] = "DATE";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = df.format(c.getTime());
        dataValues[1] = currentDate;
        dataNames[2] = "SCORE";
        dataValues[2] = Integer.toString(mScore);
        dataNames[3] = "AVERAGE SCORE";
        // Locale.US keeps the decimal point a dot, so it cannot be read as a CSV separator.
        dataValues[3] = String.format(Locale.US,"%.2f",mScoreMeanPopulation);
        dataNames[4] = "STD SCORE";
        // The column holds the square root of the variance passed in; for example, a variance of 4
        // becomes "2.00".
        dataValues[4] = String.format(Locale.US,"%.2f",Math.sqrt(mScoreVarPopulation));
        appendCsvRow(getApplicationContext(), mFileName, dataNames, dataValues);
    }


    /**
     * Inflates the start layout, refreshes both statistic views from current state, wires the
     * buttons and registers a one-off size listener. It runs from onCreate, after a submission,
     * and when a round is abandoned.
     */
    private void showStartScreen() {
        setContentView(R.layout.activity_memory_test_start);
        screen = Screen.startScreen;
        setTitle(getString(R.string.Memory_test));
        FloatingActionButton buttonStart = (FloatingActionButton) findViewById(R.id.button_start);
        updateUserScoreView();
        updatePopulationStatView();
        Button buttonStatRefresh = (Button) findViewById(R.id.button_refresh_stat);
        buttonStatRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply is handled by loadPopulationStats, which saves it and redraws the
                // statistics.
                new StatTask().execute("https://memstat.example/q_stat");
            }
        });

        final Intent csvIntent = new Intent(this, CsvDisplay.class);
        final Button buttonHist = (Button) findViewById(R.id.button_history);
        // With runCount 6 or more the history button opens the log viewer; otherwise it stays
        // disabled.
        if (runCount > 5) {
            buttonHist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The log file name is passed to CsvDisplay under the csvFileName extra.
                    csvIntent.putExtra("csvFileName", csvFileName);
                    startActivity(csvIntent);

                }
            });
        } else {
            buttonHist.setEnabled(false);
        }

        TextView howToView = (TextView) findViewById(R.id.text_view_mem_test_howto);
        howToView.setText(getString(R.string.Memory_short_instr) + ".\n" +
                getString(R.string.Connect_to_internet_stat));
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRequested = 1;
                startQuestions();
            }
        });
        // Only the measured height is used, by computeChoiceHeight. The choice grid gets half of
        // it.
        startLayout = (LinearLayout) findViewById(R.id.layout_memtest_start);
        ViewTreeObserver viewTreeObserver = startLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutHeight = startLayout.getHeight();
                layoutWidth = startLayout.getWidth();
                // Each start screen adds its own listener, so this one is removed once it has read
                // the size.
                startLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Shows last, best and average scores once a session has been submitted. The population
     * comparison appears only when a server reply was accepted and the user has results.
     */
    private void updateUserScoreView()
    {
        TextView userScoreView = (TextView) findViewById(R.id.text_view_user_score);
        String viewText = "";
        if (runCount > 0) {
            viewText = getString(R.string.Last_score) + ": " + lastScore;
            viewText += "\n" + getString(R.string.Best_score) + ": " + bestScore;
            viewText += "\n" + getString(R.string.Average_score) + ": " + String.format("%.1f", meanScore);
            if (runCount > 1) {
                // The spread needs at least two runs. Example: mean 4.5 and variance 0.25 show
                // "4.5±0.5".
                viewText += "\u00B1" + String.format("%.1f", Math.sqrt(varianceScore));
            }
        } else {
            viewText = getString(R.string.Not_tried) + "!";
        }
        userScoreView.setText(viewText);

        TextView compUserScorePopView = (TextView) findViewById(R.id.text_view_user_score_comp_population_stat);
        // The non-short-circuit & on booleans evaluates both sides but gives the same result as
        // &&.
        Boolean showComparison = (rxFromServer == 1) & (runCount > 0);
        if (showComparison) {
            compUserScorePopView.setVisibility(View.VISIBLE);
            // When the server hides the statistic, debug builds still show it with a marker, and
            // release builds hide the view.
            if (showPopulationStat == 1) {
                compUserScorePopView.setText(formatScoreText(populationMean, populationVar, meanScore));
            } else {
                if (QBook.DEBUG) {
                    compUserScorePopView.setText("Only in Debug:" + formatScoreText(populationMean, populationVar, meanScore));
                } else {
                    compUserScorePopView.setText("");
                    compUserScorePopView.setVisibility(View.GONE);
                }
            }
        } else {
            compUserScorePopView.setVisibility(View.GONE);
        }
    }

    private void updatePopulationStatView()
    {
        TextView populationStatView = (TextView) findViewById(R.id.text_view_population_stat);
        String viewText = "";
        if (rxFromServer == 1) {
            if (showPopulationStat ==1) {
                viewText += getString(R.string.Average_population_score) + ": " + String.format("%.1f", populationMean);
            } else {
                viewText = "\n" + getString(R.string.Performance_statistics_for_this_na) + ".";
                if (QBook.DEBUG) {
                    viewText += "\nOnly in Debug:" + getString(R.string.Average_population_score) + ": " + String.format("%.1f", populationMean);
                viewText += "\n Number of submissions: " + populationSubmissions;
                }
            }
        } else {
            // Without an accepted server reply, only a prompt to connect is shown.
            viewText = "\n" + getString(R.string.Connect_to_internet_to_update_pop_stat) + ".";
        }
        populationStatView.setText(viewText);
    }

    /**
     * Resets per-session state and shows the first round. lastResult is kept, so the first round
     * still applies the previous round's outcome; for example, a session that ended with a failure
     * at length 6 starts the next one at 5.
     */
    private void startQuestions() {
        screen = Screen.questionScreen;
        setContentView(R.layout.activity_memory_test);
        // Clears all 100 entries of both flag arrays.
        for (int i=0; i<100; i++){questionFlags[i] = 0;answerFlags[i]=0;};//clear
        // The single space stays at the front of results, ahead of the first ",\"cai0\"" entry.
        results = " ";
        answerCount = 0;
        passedOnce = false;
        showBack = false;
        questionWrapper = (RelativeLayout) findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);
        buildQuestionGrid();
        startTimeTicker();
    }

    /**
     * Stops the end countdown first so it cannot fire again. It then updates the statistics, saves
     * them, logs a CSV row, posts the results and returns to the start screen.
     */
    private void submitResult() {
        stopEndTicker();
        if (!finished) {
            finished = true;
            // The non-short-circuit | is used, and on the first run the score always becomes the
            // best score.
            Boolean newRecord = (currentScore > bestScore) | (runCount == 0);
            if (newRecord)
                bestScore = currentScore;
            if (runCount == 0) {
                meanScore = currentScore;
            } else {
                // An incremental mean. Example: mean 4 over 2 runs and a score of 7 give (8 + 7) /
                // 3 = 5.
                meanScore = (meanScore * runCount + currentScore) / (runCount + 1);
            }
            if (runCount == 1) {
                // On the second run the variance becomes the squared gap between the new mean and
                // the score. Example: runs of 4 then 6 give mean 5 and variance 1.
                varianceScore = (meanScore - currentScore) * (meanScore - currentScore);
            } else if (runCount > 1) {
                // Continuing that example, runCount 2 and a score of 8 give mean (10 + 8) / 3 = 6
                // and variance (1·1 + (6 − 8)²) / 2 = 2.5.
                varianceScore = ((varianceScore * (runCount - 1))
                        + (meanScore - currentScore) * (meanScore - currentScore)) / (runCount);
            }
            lastScore = currentScore;
            // runCount is incremented only after the formulas above, so they see the count before
            // this session.
            runCount++;
            editor.putInt("mNRunMemTest" + testKey, runCount);
            editor.putFloat("mMemScoreMean" + testKey, (float) meanScore);
            editor.putFloat("mMemScoreVar" + testKey, (float) varianceScore);
            editor.putInt("mMemScoreLast" + testKey, lastScore);
            editor.putInt("mMemScoreBest" + testKey, bestScore);
            editor.commit();
            // The CSV row gets the user's running mean and variance.
            logResult(csvFileName, lastScore, (float) meanScore, (float) varianceScore);

            // The three steps build a JSON object, for example {"indInAlphabet":[0,
            // 1],"alphabetName":"num" ,"cai0":[1, 0],"uai0":[1, 0]}. The order of the prepends
            // matters.
            String prefixResult = ",\"alphabetName\":\"" + alphabetName + "\"";
            results = prefixResult + results;
            results = "{\"indInAlphabet\":" + Arrays.toString(alphabetOrder) + results;
            results = results + "}";
            // The background reply goes to loadPopulationStats, which refreshes the start screen
            // built just below.
            new SubmitTask().execute("https://memstat.example/submit");

            showStartScreen();
        }
    }

    /**
     * Adjusts the length from lastResult, draws new random targets, resets the countdown and lays
     * out one slot per item. It ends by showing the ready button.
     */
    private void buildQuestionGrid() {
        if (lastResult == 0) {
            // A perfect round at length 4 makes the next round 5 long, and any error makes it 3.
            sequenceLength += 1;
        } else if (lastResult > 0) {
            sequenceLength -= 1;
        }
        if (sequenceLength < 1) {sequenceLength = 1;};
        correctAnswers = new int[sequenceLength];
        userAnswers = new int[sequenceLength];
        Random rand = new Random();
        int target;
        for (int i=0; i<sequenceLength; i++) {
            // Targets range over 0 to alphabetSize-1 and may repeat, since each draw is
            // independent.
            target = rand.nextInt(alphabetSize);
            correctAnswers[i] = target;
        }
        questionWrapper.removeAllViews();
        inputPosition = 0;
        // One tick per item plus one; for example, length 4 gives 5 ticks.
        timeLeft = sequenceLength * 1 + 1;
        questionViews = new ArrayList<TextView>();
        // The slot width comes from gridColumns columns across the display width, with no outer
        // padding.
        final int questionWidth = computeCellWidth(gridColumns, questionMarginH, 0);
        int previousButtonNum = 1;
        for (int j = 0; j < sequenceLength; j++) {
            View questionView;
            if (memTestType == ALPHABET_IMG) {
                questionView = new ImageView(this);
                ((ImageView)questionView).setImageBitmap(bitmaps[alphabetOrder[correctAnswers[j]]]);
            } else {
                questionView = new TextView(this);
                ((TextView)questionView).setText(" " + labels[alphabetOrder[correctAnswers[j]]]);
                ((TextView)questionView).setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumFontSize);
            }
            // The ids 1000+j let the choice handlers, startInputPhase and checkAnswers find slot
            // j. Choice buttons use 2000+j, so the two ranges stay apart while sequenceLength is
            // under 1000.
            questionView.setId(1000 + j);
            questionView.setPadding(questionPadding, questionPadding, questionPadding, questionPadding);
            questionView.setLayoutParams(new RelativeLayout.LayoutParams(questionWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionView.getLayoutParams();
            // Slot 0 sits at the top left. Each multiple of gridColumns starts a row below the
            // slot gridColumns earlier, and other slots sit right of the previous one; for
            // example, j=9 sits right of id 1008 and below id 1001.
            if (j == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (j == gridColumns * previousButtonNum) {
                params.addRule(RelativeLayout.BELOW, 1000 + j - gridColumns);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                previousButtonNum++;
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, 1000 + j - 1);
                if (j < gridColumns) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    params.addRule(RelativeLayout.BELOW, 1000 + j - gridColumns);
                }
            }
            params.setMargins(questionMarginH, questionMarginV, questionMarginH, questionMarginV);
            questionView.setPadding(questionPadding, questionPadding, questionPadding, questionPadding);
            questionView.setBackgroundResource(R.drawable.border1);
            questionView.setLayoutParams(params);
            questionWrapper.addView(questionView);

        }
        //Ready button
        showReadyButton();

    }

    /**
     * Places a progress bar at the top and a ready button at the bottom. Tapping the button ends
     * the memorising countdown early.
     */
    private void showReadyButton() {
        screen = Screen.questionScreen;
        buttonWrapper.removeAllViews();
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        Button readyButton = new Button(this);
        readyButton.setText(getString(R.string.I_am_ready) + ". " + getString(R.string.continue_) + "!");
        readyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeFontSize);
        readyButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setPadding(choicePadding * 2, choicePadding, choicePadding * 2, choicePadding);
        readyButton.setPadding(choicePadding * 2, choicePadding * 4 + 4, choicePadding * 2, choicePadding * 4 + 4);
        // The maximum is one below the starting value, so the bar starts full and drops as
        // timeTicker lowers the progress after each decrement.
        progressBar.setMax(timeLeft - 1);
        progressBar.setProgress(timeLeft);

        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticker is stopped first so that reaching zero cannot call startInputPhase a
                // second time.
                stopTimeTicker();
                startInputPhase();
            };
        });
        RelativeLayout.LayoutParams rLParams = (RelativeLayout.LayoutParams)readyButton.getLayoutParams();
        rLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rLParams.setMargins(8, 8, 8, 16);
        readyButton.setLayoutParams(rLParams);
        RelativeLayout.LayoutParams rLParams2 = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        rLParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(rLParams2);
        buttonWrapper.addView(progressBar);
        buttonWrapper.addView(readyButton);
    }

    /**
     * Builds alphabetSize choice buttons in alphabetOrder order plus a back button, all in
     * choiceColumns columns. Each choice button fills the current slot and records its index.
     */
    private void buildChoiceButtons() {
        screen = Screen.questionScreen;
        buttonWrapper.removeAllViews();
        choiceButtons = new ArrayList<TextView>();
        final int buttonWidth = computeCellWidth(choiceColumns, choiceMarginH, 0);
        // Rows = ceil((alphabetSize + 1) / 3); for example, alphabetSize 10 gives ceil(11 / 3) = 4
        // rows.
        final int buttonHeight = computeChoiceHeight((int) Math.ceil((float) (alphabetSize + 1.0) / choiceColumns), choiceMarginV, 0);

        if (QBook.DEBUG) {
            Log.i("MemoryTest", "button width:" + buttonWidth + "button height:"+buttonHeight + " Total Height: " + layoutHeight + "mTotal width: " + layoutWidth);
        }
        int previousButtonNum = 1;
        RelativeLayout.LayoutParams params;
        for (int j = 0; j < alphabetSize + 1; j++) {
            View buttonView;
            // The back button is always the last cell, with id 2000 + alphabetSize.
            if (j == alphabetSize) {
                buttonView = new ImageButton(this);
                ((ImageButton)buttonView).setImageResource(R.drawable.back_arrow);
                buttonView.setId(2000 + j);
                buttonView.setLayoutParams(new RelativeLayout.LayoutParams(buttonWidth, buttonHeight));
                params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
            } else {
                if (memTestType == ALPHABET_IMG) {
                    buttonView = new ImageButton(this);
                    ((ImageButton)buttonView).setScaleType(ImageView.ScaleType.CENTER);
                    ((ImageButton)buttonView).setAdjustViewBounds(true);
                    ((ImageButton)buttonView).setImageBitmap(bitmaps[alphabetOrder[j]]);
                    ((ImageButton)buttonView).setPadding(4, 4, 4, 4);
                } else {
                    buttonView = new Button(this);
                    ((Button)buttonView).setText(labels[alphabetOrder[j]]);
                    ((Button)buttonView).setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumFontSize);
                }
                buttonView.setId(2000 + j);
                buttonView.setLayoutParams(new RelativeLayout.LayoutParams(buttonWidth, buttonHeight));
                params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
            }
            // The rows are placed the same way as the question grid, here with choiceColumns per
            // row.
            if (j == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (j == choiceColumns * previousButtonNum) {
                params.addRule(RelativeLayout.BELOW, 2000 + j - choiceColumns);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                previousButtonNum++;
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, 2000 + j - 1);
                if (j < choiceColumns) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    params.addRule(RelativeLayout.BELOW, 2000 + j - choiceColumns);
                }
            }
            if (memTestType == ALPHABET_IMG) {
                params.setMargins(choiceMarginH, choiceMarginV, choiceMarginH, choiceMarginV);
                buttonView.setPadding(choicePadding, choicePadding, choicePadding, choicePadding);
            } else {
                params.setMargins(choiceMarginH, choiceMarginV / 2, choiceMarginH, choiceMarginV);
                buttonView.setPadding(choicePadding, 8, choicePadding, 8);
            }
            // The back handler moves inputPosition back one, never below 0, and blanks that slot.
            // The userAnswers entry stays until the next tap overwrites it.
            if (j == alphabetSize) {
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps only count in the input state, so nothing changes during the
                        // countdown or after checking.
                        if (inputState == 1) {
                            inputPosition -= 1;
                            if (inputPosition < 0) {
                                inputPosition = 0;
                            }
                            if (memTestType == ALPHABET_IMG) {
                                ((ImageView) findViewById(inputPosition + 1000)).setImageBitmap(null);
                            } else {
                                ((TextView) findViewById(inputPosition + 1000)).setText(" ");
                            }
                        }
                    }
                });
            } else {
                final View choiceButton = buttonView;
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inputState == 1) {
                            // The id offset gives back the choice index. The display goes through
                            // alphabetOrder, while the stored value stays raw so it matches
                            // correctAnswers.
                            int buttonNumber = choiceButton.getId() - 2000;
                            if (memTestType == ALPHABET_IMG) {
                                ((ImageView) findViewById(inputPosition + 1000)).setImageBitmap(bitmaps[alphabetOrder[buttonNumber]]);
                            } else {
                                ((TextView) findViewById(inputPosition + 1000)).setText(labels[alphabetOrder[buttonNumber]]);
                            }
                            userAnswers[inputPosition] = buttonNumber;
                            // Filling the last slot triggers checking, which sets inputState to 2.
                            // This increment is therefore the last accepted in the round.
                            if (inputPosition == sequenceLength - 1) {
                                lastResult = checkAnswers();
                            }

                            inputPosition += 1;
                        }
                    }
                });

            }

            buttonView.setLayoutParams(params);
            buttonWrapper.addView(buttonView);
        }
    }

    /**
     * Colours each slot, records both arrays in results and returns the error count. A failed
     * round sets the score to one less than its length, a passed one to its length. After at
     * least one passed round in the session, a failure ends the session by showing Back instead
     * of Next.
     */
    private int checkAnswers() {
        screen = Screen.answerScreen;
        int errorCounter= 0;
        for (int i=0; i<sequenceLength; i++) {
            if (userAnswers[i] == correctAnswers[i]) {
                findViewById(i+1000).setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.PaleGreen));
            } else {
                findViewById(i+1000).setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.PaleVioletRed));
                errorCounter += 1;
            }
        }
        // This state blocks further choice and back taps until the next input phase.
        inputState = 2;
        // Each round adds a numbered pair, for example ,"cai0":[3, 1],"uai0":[3, 2].
        results += ",\"cai" + answerCount +"\":" + Arrays.toString(correctAnswers);
        results += ",\"uai" + answerCount +"\":" + Arrays.toString(userAnswers);
        answerCount++;
        if (errorCounter > 0) {
            currentScore = sequenceLength - 1;
            if (passedOnce) {
                showBack = true;
            }
        } else {
            currentScore = sequenceLength;
            showBack = false;
            passedOnce = true;
        }
        // Re-arms submitResult so this session can still be submitted.
        finished = false;
        showNextButton();
        return errorCounter;
    }

    /**
     * Back starts a four-tick countdown to automatic submission and also submits when tapped. Next
     * starts a new round and its timer.
     */
    private void showNextButton() {
        buttonWrapper.removeAllViews();
        Button readyButton = new Button(this);
        if (showBack) {
            readyButton.setText(getString(R.string.Back));
            // endTicker runs at 4, 3, 2, 1 and 0, submitting on the fifth run, roughly four delays
            // later.
            endTimeLeft = 4;
            startEndTicker();
        } else {
            readyButton.setText(getString(R.string.Next));
        }
        readyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeFontSize);
        readyButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        readyButton.setPadding(choicePadding * 2, choicePadding * 4, choicePadding * 2, choicePadding * 4);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showBack) {
                    submitResult();
                } else {
                    buildQuestionGrid();
                    startTimeTicker();
                    };

            }
        });
        buttonWrapper.addView(readyButton);
    }

    /**
     * Blanks every slot and shows the choice buttons. Either the ready button or the countdown
     * reaching zero calls it.
     */
    private void startInputPhase() {
        inputState = 1;
        for (int i=0; i<sequenceLength; i++) {
            if (memTestType == ALPHABET_IMG) {
                ((ImageView)findViewById(i+1000)).setImageBitmap(null);
            } else {
                ((TextView)findViewById(i+1000)).setText("   ");
            }
        }
        buildChoiceButtons();
    }

    /**
     * run() executes the first tick immediately on the caller's thread, and later ticks arrive
     * through handler.
     */
    void startTimeTicker() {timeTicker.run();}
    void stopTimeTicker() {
        handler.removeCallbacks(timeTicker);
    }
    void startEndTicker() {endTicker.run();}
    void stopEndTicker() {
        handler.removeCallbacks(endTicker);
    }

    /**
     * Shows the remaining time as m:ss in the title and switches to input once it reaches zero.
     * Example: timeLeft 5 shows 0:05 down to 0:00, and that sixth run starts input without posting
     * again.
     */
    Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // Example: 75 ticks show as 1:15.
            int minutes = timeLeft / 60;
            int seconds = timeLeft % 60;
            String timeString = String.format("%d:%02d", minutes, seconds);
            setTitle(getString(R.string.time) + ": " + timeString);
            if (timeLeft <= 0) {
                startInputPhase();
                stopTimeTicker();
            };
            if (timeLeft >= 1) {
                handler.postDelayed(this, delayMillis);
            }
            // The decrement comes after posting, so the check above uses the value just shown; the
            // progress bar follows the new value.
            timeLeft -= 1;
            if(progressBar != null) {
                progressBar.setProgress(timeLeft);
            }

        }
    };

    /**
     * Sets the title and submits when endTimeLeft reaches zero, posting itself again each tick
     * until then.
     */
    Runnable endTicker = new Runnable() {
        @Override
        public void run() {
            int minutes = endTimeLeft / 60;
            int seconds = endTimeLeft % 60;
            String timeString = String.format("%d:%02d", minutes, seconds);
            setTitle(getString(R.string.End_of_session));
            if (endTimeLeft <= 0) {
                // submitResult stops this runnable and its finished flag blocks a repeat.
                submitResult();
            };
            if (endTimeLeft >= 1) {
                handler.postDelayed(this, delayMillis);
            }
            endTimeLeft -= 1;

        }
    };

    /**
     * Created in onCreate on the main thread, so both tickers run there.
     */
    private Handler handler;
    private LinearLayout startLayout;
    private Boolean showBack2 = false;

    /**
     * Sends the test id with a hash, the hex of SHA-256 over the hex of SHA-256 of the test id
     * followed by the salt.
     */
    public HashMap buildStatParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String testID = this.testKey;
        String salt = "HASH_SALT_PLACEHOLDER";
        String rHash = WebUtil.toHex(WebUtil.sha256(WebUtil.toHex(WebUtil.sha256(testID + salt))));
        params.put("testID", testID);
        params.put("rHash", rHash);
        return(params);
    }

    /**
     * Sends the user id, results text and score with a double SHA-256 hash over them. An extra "u"
     * value is the session tag XORed byte by byte with a key string.
     */
    public HashMap buildSubmitParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        String userId = QBook.userId;
        String testID = this.testKey;
        String resultsText = results;
        String score = Integer.toString(lastScore);
        String salt = "HASH_SALT_PLACEHOLDER";
        // The hash covers the test id, user id, results text, score and salt in that order, so
        // changing any sent value changes rHash.
        String hashInput = testID + userId + resultsText + score + salt;
        String rHash = WebUtil.toHex(WebUtil.sha256(WebUtil.toHex(WebUtil.sha256(hashInput))));

        params.put("testID", testID);
        params.put("userID", userId);
        params.put("results", resultsText);
        params.put("score", score);

        String sessionID = "WZ" + QBook.buildTag + "PN";
        String xorKey = "XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_" +
                "XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_";
        // The loop indexes keyBytes by idBytes position, so the key must be at least as long as
        // the session tag in bytes.
        byte[] idBytes = sessionID.getBytes();
        byte[] keyBytes = xorKey.getBytes();
        for (int i=0; i<idBytes.length; i++) {
            idBytes[i] = (byte)(idBytes[i] ^ keyBytes[i]);
        }
        String xorResult = new String(idBytes);
        params.put("u", xorResult);
        params.put("rHash", rHash);
        return(params);
    }

    /**
     * Also opened when an interstitial ad closes, through the listener set in onCreate.
     */
    public void openTestList() {
        Intent testListIntent = new Intent(this, MemoryTestList.class);
        startActivity(testListIntent);
    }

    /**
     * Reads the alphabet type and size from the intent and scales sizes to the display width. It
     * opens preferences, picks the alphabet and test key, sets up ads, loads saved statistics and
     * picks the starting length before showing the start screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchingIntent= getIntent();
        memTestType = launchingIntent.getIntExtra("memTestType", ALPHABET_NUM);
        alphabetSize = launchingIntent.getIntExtra("memTestAlphabetSize", alphabetSize);

        int dispHeight;
        int dispWidth;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        dispWidth = size.x;
        dispHeight = size.y;

        // Example: width 1440 gives large 34, medium round(34·20/26) = 26 and small
        // round(34·16/26) = 21; width 1080 gives large 30.
        largeFontSize = (int) (20 + 14.0 * dispWidth / 1440.0f);
        mediumFontSize = (int) Math.round(largeFontSize * 20.0 / 26.0);
        smallFontSize = (int) Math.round(largeFontSize * 16.0 / 26.0);
        // Example: a margin of 8 at width 1440 scales to 6 at width 1080.
        choiceMarginH = Math.round(8f * dispWidth / 1440.0f);
        choiceMarginV = Math.round(8f * dispWidth / 1440.0f);
        choicePadding = Math.round(2f + 6f * dispWidth / 1440.0f);
        questionMarginH = Math.round(4f * dispWidth / 1440.0f);
        questionMarginV = Math.round(4f * dispWidth / 1440.0f);
        questionPadding = Math.round(4f + 4f * dispWidth / 1440.0f);
        if (QBook.DEBUG) Log.i("MemoryTest", "Display Height:" + dispHeight +
                ", Display Width:" + dispWidth
                + ", Font Size Large:" + largeFontSize
                + ", Font size medium:" + mediumFontSize);
        handler = new Handler();
        prefs = getSharedPreferences("MemoryTest", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Text alphabets use alphabetOrder from TestUtil.range with bounds 0 and alphabetSize-1;
        // the choice buttons read entries 0 to alphabetSize-1 from it.
        if (memTestType == ALPHABET_NUM) {
            testKey = "Mem_Num" + alphabetSize;
            csvFileName = "Log" + testKey + ".csv";
            labels = digits;
            items = labels;
            alphabetName = "num";
            alphabetOrder = TestUtil.range(0, alphabetSize - 1);
        } else if (memTestType == ALPHABET_ENG) {
            testKey = "Mem_Eng" + alphabetSize;
            csvFileName = "Log" + testKey + ".csv";
            labels = letters;
            items = labels;
            alphabetName = "engAlph";
            alphabetOrder = TestUtil.range(0, alphabetSize - 1);
         } else {
            // The picture sheet is cut up by TestUtil.loadSubplots, and alphabetOrder is a random
            // sample of alphabetSize indices from the loaded pictures.
            bitmaps = TestUtil.loadSubplots(getApplicationContext().getAssets(), "animals_30.png", 6, 5, 30);
            alphabetName = "pic_animal_30";
            testKey = "Mem_Pic" + alphabetSize;
            csvFileName = "Log" + testKey + ".csv";
            labels = letters;
            items = bitmaps;
            alphabetOrder = TestUtil.randomSample(alphabetSize, bitmaps.length);

        }

        // When an interstitial closes, the test list opens; handleBack relies on this instead of
        // opening the list itself.
        QBook.initAds(getApplicationContext());
        if (QBook.LOG_ENABLED) {
            QBook.requestAd();
        }
        if (QBook.interstitialAd != null) {
            QBook.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    openTestList();
                }
            });
        }
        // Without saved data the defaults are a mean of 3, a variance of 4, and last and best
        // scores of 3.
        meanScore = prefs.getFloat("mMemScoreMean" + testKey, 3.0f);
        varianceScore= prefs.getFloat("mMemScoreVar" + testKey, 4.0f);
        lastScore = prefs.getInt("mMemScoreLast" + testKey, 3);
        bestScore = prefs.getInt("mMemScoreBest" + testKey, 3);
        runCount = prefs.getInt("mNRunMemTest" + testKey, 0);
        populationMean = prefs.getFloat("mScoreMeanPopulation" + testKey, 0f);
        populationVar = prefs.getFloat("mScoreVarPopulation" + testKey, 0f);
        rxFromServer = prefs.getInt("mRxFromServer" + testKey, 0);
        showPopulationStat = prefs.getInt("mShowThePopulationStat" + testKey, 0);

        if (QBook.DEBUG) Log.i("MemoryTest", "mNRun" + runCount);
        // A first run forces the mean to 3, so the first sequence has 3 items.
        if (runCount == 0) {firstRun = true;
            meanScore = 3;
        } else {firstRun = false;};
        // Example: a mean of 4.7 starts sessions at length 4.
        sequenceLength = (int) Math.floor(meanScore);
        if (sequenceLength < 1) {sequenceLength = 1;};

        showStartScreen();
    }

    /**
     * A single Back press goes to handleBack and is consumed; key repeats are ignored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both tickers stop here and onResume does not restart them, so a round paused mid-countdown
     * stays stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopEndTicker();
        stopTimeTicker();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every Back press counts toward QBook.backCount. On the start screen, every adPeriod-th press
     * with a loaded ad calls refreshAds instead of opening the list.
     */
    private void handleBack() {
        QBook.backCount++;

        if (screen == Screen.startScreen) {
            if ((QBook.interstitialAd != null) && QBook.interstitialAd.isLoaded() &&
                    QBook.showMemoryTestAd && ((QBook.backCount % QBook.adPeriod) == 0)) {
                QBook.refreshAds();
            } else {
                openTestList();
            }
        } else if (screen == Screen.questionScreen) {
            // Leaving mid-round submits nothing. lastResult -2 keeps the same length for the next
            // round.
            stopTimeTicker();
            stopEndTicker();
            lastResult = -2;
            showStartScreen();
        } else {
            // Back on the answer screen submits the session at once.
            stopTimeTicker();
            stopEndTicker();
            submitResult();
        }
    }

}
