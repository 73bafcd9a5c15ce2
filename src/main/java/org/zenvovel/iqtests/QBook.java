/*
 * Holds the app's shared state in static fields and builds it at startup. loadTestGroups reads
 * each test group and its questions from JSON assets, then loadUserRecord restores saved progress
 * from a private file that saveUserRecord writes in the same field order. computeScore turns a
 * group's adjusted score into a scaled value through three parallel tables, looked up by the id's
 * position in testIds. submitPending and the nested SubmitTask post the first finished but
 * unsubmitted group through WebUtil and mark it submitted when the reply allows. initAds must run
 * before refreshAds, and testGroups must be loaded before computeScore, indexOfTest or
 * submitPending run.
 */
package org.zenvovel.iqtests;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class QBook extends Application {
    /**
     * Created by initAds and reused afterwards; null until then.
     */
    public static InterstitialAd interstitialAd;

    /**
     * One slot per asset path in loadTestGroups, in that order. A slot stays null when its group
     * file could not be read.
     */
    public static TestGroup[] testGroups;

    public static String localeCountry = "";
    public static String ipCountryCode = "";

    public static String userId = "";
    public static int userIdLastDigit = 0;
    public static String userCountryCode = "0";
    public static String userGender = "U";
    public static int userAge = 0;
    public static int lastTestIndex = 0;

    public static String userEduCode = "U";

    public static String buildTag = "";
    public static Boolean userInfoAsked = false;
    public static Boolean userInfoSubmitted = false;
    public static final Boolean DEBUG = false;
    public static final Boolean DEBUG_UI = false;
    public final static Boolean LOG_ENABLED = true;
    public final static Boolean USE_SAMPLE_DATA = false;
    public static Boolean showPaperFoldingTestAd = true;

    public static Boolean showMemoryTestAd = true;
    public static int adPeriod = 1;

    public static int backCount = 0;

    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=org.zenvovel.iqtests";

    public static ArrayList<ArrayList<Double>> timeSamples = new ArrayList<ArrayList<Double>>();

    /**
     * Reference values and scales used by computeScore, one entry per id in testIds.
     */
    public static final int[] referenceScores =       {0,  0, 284, 374, 470, 500, 570, 317, 327, 455, 455, 315, 330, 245, 280, 458, 458, 458, 243, 204, 247, 300, 322, 343, 343, 369, 425, 445, 680, 273, 544, 462, 377};
    /**
     * Same length and order as referenceScores and testIds. The two leading 1 entries are never
     * used as divisors, because their reference value is 0 and computeScore skips those.
     */
    public static final int[] scoreScales =           {1,  1, 200, 226, 241, 222, 222, 216, 210, 226, 226, 186, 188, 168, 168, 228, 228, 228, 163, 155, 170, 163, 168, 181, 181, 221, 286, 293, 219, 206, 203, 226, 222};

    /**
     * The position of an id here, not the id itself, indexes referenceScores and scoreScales. All
     * three arrays hold 33 entries, and the ids are distinct.
     */
    public static final int[] testIds = {20, 19, 18, 14, 1014, 7, 1007, 2, 1002, 2002, 3002, 13, 1013, 5, 1005, 2005, 3005, 4005, 15, 1015, 2015, 1, 1001, 2001, 3001, 8, 9, 1009, 11, 12, 3, 4, 10};
    // indices into testGroups, one list per group
    public static ArrayList<ArrayList<Integer>> groupTestIds = new ArrayList<ArrayList<Integer>>();

    public static int selectedCategory = 0;
    public static String categoryTitle = " ";

    /**
     * Does nothing until initAds has created interstitialAd. A request is made only while no ad is
     * loaded.
     */
    public static void requestAd () {
        // The isLoaded check keeps a new ad from being requested while one is still waiting to be
        // shown.
        if (interstitialAd != null && !interstitialAd.isLoaded()) {
            AdRequest adRequest;
            if (DEBUG) {
                adRequest = new AdRequest
                        .Builder().addTestDevice("android_studio:ad_template").build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the loaded ad, then requests the next one. interstitialAd is used here without a null
     * check, so initAds must have run first.
     */
    public static void refreshAds () {
        interstitialAd.show();
        requestAd();
    }

    public static void initAds(Context context) {
        // Only the first call creates the ad object, so later calls with another Context keep the
        // first one.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            if (DEBUG) interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            else interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
    }
    /**
     * Writes every group's progress to the private file userRecord4, replacing its earlier
     * contents because MODE_PRIVATE does not append. Exceptions are caught silently, so the caller
     * gets no sign that saving failed.
     */
    public static void saveUserRecord(Context context) {
        String userRecordFileName = "userRecord4";
        FileOutputStream outputStream = null;

        try {
            outputStream =  context.openFileOutput(userRecordFileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos;

            oos = new ObjectOutputStream(outputStream);
            // The group count comes first so the reader knows how many records follow.
            oos.writeInt(testGroups.length);

            for (int i = 0; i < testGroups.length; i++) {
                // The field order here must match loadUserRecord exactly; an extra or missing
                // write shifts every later read.
                oos.writeInt(testGroups[i].id);
                oos.writeInt(testGroups[i].currentTest);
                oos.writeInt(testGroups[i].finishCount);
                oos.writeInt(testGroups[i].lastCorrect);
                oos.writeInt(testGroups[i].totalAttempts);
                oos.writeInt(testGroups[i].bestAttempts);
                oos.writeObject(testGroups[i].userChoices);
                oos.writeObject(testGroups[i].firstChoices);

                oos.writeInt(testGroups[i].timeLeft);
                oos.writeInt(testGroups[i].firstTimeSpent);
                oos.writeInt(testGroups[i].submitted);
                oos.writeInt(testGroups[i].finished);
                // reserved fields
                oos.writeInt(0);
                oos.writeInt(0);
                oos.writeInt(0);
                oos.writeInt(0);

                // These three arrays form the version 4 block, which is read back only from a
                // userRecord4 file.
                oos.writeObject(testGroups[i].timeSpentPerQuestion);
                oos.writeObject(testGroups[i].times);
                oos.writeObject(testGroups[i].starts);
            }

            // Flushing before close pushes buffered object data into the file.
            oos.flush();
            oos.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // Also closes the file when a write failed; closing it twice does nothing.
            if (outputStream != null) try { outputStream.close(); } catch (IOException e) { }
        }
    }

    /**
     * Builds testGroups on the first call only, then restores user progress. Later calls skip the
     * asset reading but still append three more lists to groupTestIds.
     */
    public static void loadTestGroups (Context context, AssetManager assetManager) {
        // Test group 1
        ArrayList<Integer> testGroup1Ids = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6));
        groupTestIds.add(testGroup1Ids);
        // Test group 2
        ArrayList<Integer> testGroup2Ids = new ArrayList<Integer>(Arrays.asList(7, 8, 9, 10, 11));
        groupTestIds.add(testGroup2Ids);
        // Test group 3
        ArrayList<Integer> testGroup3Ids = new ArrayList<Integer>(Arrays.asList(12, 13, 14, 15, 16));
        // Index 17, the last path below, is in none of the three lists.
        groupTestIds.add(testGroup3Ids);

        String[] testGroupPaths = {
                "analogy_test_group1_v2.json",
                "matrix_test_group1_v4.json",
                "classification_test_group1_v5.json",
                "matrix_test_group2_v3.json",
                "prog_seq_test_group2_v2.json",
                "analogy_test_group2_v2.json",
                "prog_seq_test_group1_v4.json",
                "nanalogy_test_group1.json",
                "number_matrix_test_group1.json",
                "nnet_test_group1_v1.json",
                "number_seq_test_group1.json",
                "number_seq_test_group2.json",
                "cut_letter_test_group1.json",
                "spatial2d_test_group1.json",
                "spatial3d_test_group2.json",
                "spatial3d_test_group3.json",
                "spatial3d_test_group1_v2.json",
                "prog_seq_test_group3_v1.json",
        };

        // Also guards loadUserRecord, so saved progress is applied only when the groups are
        // freshly built and never replaces in-memory progress on later calls.
        if (testGroups == null) {
            testGroups = new TestGroup[testGroupPaths.length];

            for (int i = 0; i < testGroupPaths.length; ++i) {
                String testGroupStr = readAssetText(assetManager, testGroupPaths[i]);

                testGroups[i] = null;

                if (testGroupStr != null) {
                    testGroups[i] = new TestGroup(testGroupStr);

                    for (int j = 0; j < testGroups[i].tests.length; ++j) {
                        String testPath;

                        // Each name in the group's tests array doubles as the asset name of its
                        // question file once .json is added.
                        testPath = testGroups[i].tests[j] + ".json";

                        String tempStr = readAssetText(assetManager, testPath);

                        if (tempStr != null) {
                            // A missing question file leaves its tests_complete slot unset; the
                            // group itself is still kept.
                            testGroups[i].tests_complete[j] = new Question(tempStr);
                        } else if (DEBUG) {
                            Log.d("QBook", "test item with path"+ testPath + "was not found. Check the file names for individual tests.");
                        }
                    } // looping through each test under a group
                } // read in the test group information
            } // looping through test groups paths
            // Runs after every group is built, because restoring writes into the groups' arrays by
            // index.
            loadUserRecord(context);
        }
    }

    /**
     * Load current data if present from persistent storage.
     */
    public static void loadUserRecord(Context context) {
        // The version decides which blocks each stored record holds. Version 2 has five ints and
        // two arrays, version 3 adds eight ints, and version 4 adds three more arrays.
        String userRecordFileName = "userRecord4";
        int userRecordVersion = 0;
        FileInputStream inputStream = null;

        // try to find user record, newest version first
        try {
            // Newer files are tried first, so when several versions exist only the newest one is
            // read.
            inputStream = context.openFileInput(userRecordFileName);
            userRecordVersion = 4;

            if (DEBUG) Log.i("QBook", "User record ver 4 was found");
        } catch (FileNotFoundException e) {
            try {
                userRecordVersion = 3;
                userRecordFileName = "userRecord3";
                inputStream = context.openFileInput(userRecordFileName);
                if (DEBUG) Log.i("QBook", "User record ver 3 was found");
            } catch (FileNotFoundException e2) {
                try {
                    userRecordVersion = 2;
                    userRecordFileName = "userRecord2";
                    inputStream = context.openFileInput(userRecordFileName);
                    if (DEBUG) Log.i("QBook", "User record ver 2 was found");
                } catch (FileNotFoundException e3) {
                    // With no file at all, inputStream stays null and nothing is restored, leaving
                    // the values built from the assets.
                    userRecordVersion = 0;
                    if (DEBUG) Log.i("QBook", "No user record was found");
                }
            }
        } catch (IOException e) {
            if (DEBUG) Log.i("QBook", "IO exception");
            if (DEBUG) e.printStackTrace();

            userRecordVersion = 4;
        }

        if (inputStream != null) {
            // read content
            try {
                int[] tempIntArr;
                ObjectInput input = new ObjectInputStream(inputStream);

                int tempSize = input.readInt();
                // the stored count is used rather than testGroups.length
                for (int i = 0; i < tempSize; i++) {
                    int testGroupId = input.readInt();
                    // Records are matched by group id, not by position, so a record still lands on
                    // its group if the order of the asset list changes.
                    int index = indexOfTest(testGroupId);

                    if (index >= 0 && index < testGroups.length) {
                        int tempInt = input.readInt();
                        // A stored currentTest past the group's last question is dropped and the
                        // current value kept. For example, with 10 questions, 9 is accepted and 10
                        // is not.
                        if (tempInt <= testGroups[index].tests.length - 1) testGroups[index].currentTest = tempInt;
                        // negative values are ignored
                        tempInt = input.readInt();
                        if (tempInt >= 0) testGroups[index].finishCount = tempInt;
                        testGroups[index].lastCorrect = input.readInt();
                        testGroups[index].totalAttempts = input.readInt();
                        testGroups[index].bestAttempts = input.readInt();

                        try {
                            tempIntArr = (int []) input.readObject();

                            // Copies only as many entries as both arrays hold. A longer stored
                            // array is cut off, and a shorter one leaves the remaining entries as
                            // they were.
                            for (int j = 0; j < Math.min(tempIntArr.length, testGroups[index].userChoices.length); j++) {
                                testGroups[index].userChoices[j] = tempIntArr[j];
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        try {
                            tempIntArr = (int []) input.readObject();

                            if (tempIntArr != null) {
                                for (int j = 0; j < Math.min(tempIntArr.length, testGroups[index].firstChoices.length); j++) {
                                    testGroups[index].firstChoices[j] = tempIntArr[j];
                                }
                            } else {
                                if (DEBUG) Log.e("QBook", "null object loaded for first user choices");
                            }
                        } catch (ClassNotFoundException e) {
                            if (DEBUG) e.printStackTrace();
                        }

                        // Version 2 records end here; reading further would take the next record's
                        // id as timeLeft.
                        if (userRecordVersion >= 3) {
                            testGroups[index].timeLeft = input.readInt();
                            testGroups[index].firstTimeSpent = input.readInt();
                            testGroups[index].submitted = input.readInt();
                            testGroups[index].finished = input.readInt();

                            // The four reserved ints that saveUserRecord writes as zeros are read
                            // and dropped to keep the stream aligned.
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                        }

                        if (userRecordVersion >= 4) {
                            try {
                                tempIntArr = (int []) input.readObject();
                                int[] nShare = (int []) input.readObject();
                                int[] qRating = (int []) input.readObject();

                                if (tempIntArr != null) {
                                    for (int j = 0; j < Math.min(tempIntArr.length, testGroups[index].timeSpentPerQuestion.length); j++) {
                                        testGroups[index].timeSpentPerQuestion[j] = tempIntArr[j];
                                    }
                                } else {
                                    if (DEBUG) Log.e("QBook", "null object loaded for first user choices time spent");
                                }

                                if (nShare != null) {
                                    for (int j = 0; j < Math.min(nShare.length, testGroups[index].times.length); j++) {
                                        testGroups[index].times[j] = nShare[j];
                                        // starts is filled from qRating using the same bound as
                                        // times, which comes from the lengths of nShare and times.
                                        testGroups[index].starts[j] = qRating[j];
                                    }
                                } else {
                                    if (DEBUG) Log.e("QBook", "null object loaded for nShare or qRating");

                                }

                            } catch (ClassNotFoundException e) {
                                if (DEBUG) e.printStackTrace();
                            }
                        }
                    } else {
                        // Skips a record of an unknown group in the same layout as above: five
                        // ints after the id, two arrays, then the version 3 and version 4 blocks.
                        input.readInt();
                        input.readInt();
                        input.readInt();
                        input.readInt();
                        input.readInt();

                        try {
                            tempIntArr = (int[]) input.readObject();

                            tempIntArr = (int[]) input.readObject();
                        } catch (ClassNotFoundException e) {
                            if (DEBUG) e.printStackTrace();
                        }

                        // The version 3 block holds eight ints: four fields plus four reserved
                        // ones.
                        if (userRecordVersion >= 3) {
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                            input.readInt();
                        }

                        if (userRecordVersion >= 4) {
                            try {
                                tempIntArr = (int[]) input.readObject();

                                int[] nShare = (int[]) input.readObject();
                                int[] qRating = (int[]) input.readObject();
                            } catch (ClassNotFoundException e) {
                                if (DEBUG) e.printStackTrace();
                            }
                        }

                        if (DEBUG) Log.e("QBook", "Index of test out of bound!");
                    }
                }

                inputStream.close();
        } catch (FileNotFoundException e) {
            if (DEBUG) e.printStackTrace();
        } catch (IOException e) {
            if (DEBUG) e.printStackTrace();
        } finally {
            // Also closes the file when a truncated or corrupt record made a read fail.
            try { inputStream.close(); } catch (IOException e) { }
        }

        }
    }

    /**
     * Returns the asset's text with its line breaks dropped, since each line is appended without a
     * separator. null means the asset could not be opened; a read error partway through returns
     * the text read up to that point.
     */
    private static String readAssetText(AssetManager assetManager, String filePath) {
        BufferedReader bufferedReader = null;
        String tempString = "";
        String tempStr;

        // try to read the questions
        try {
            bufferedReader = new BufferedReader(
                new InputStreamReader(assetManager.open(filePath)));

            tempStr = bufferedReader.readLine();

            while (tempStr != null) {
                tempString += tempStr;

                tempStr = bufferedReader.readLine();
            }
        } catch (IOException e) {
            // text read so far is returned below
        } finally {
            // bufferedReader is null only when assetManager.open failed, which separates that case
            // from a read error after opening.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            } else {
                // the asset could not be opened
                return null;
            }
        }

        return tempString;
    }

    /**
     * testId must belong to a loaded group. Returns 0 when the group's finishCount is negative, the
     * id is not in testIds, or its reference value is 0. Otherwise the result is round(100 + 15 *
     * (value * 1000 - reference) / scale). For example, reference 284, scale 200 and value 0.484
     * give 100 + 15 * 200 / 200 = 115.
     */
    public static int computeScore(int testId, int scoringType) {
        int tempScore = 0;
        double scoreToCompare = 0;
        // This is -1 when no loaded group has the id, so the id must belong to a loaded group
        // before the lookup below.
        int index = indexOfTest(testId);

        if (testGroups[index].finishCount >= 0) {
            int rIndex = -1;

            // Finds the id's table position; the ids are distinct, so at most one position
            // matches.
            for (int i = 0; i < testIds.length; i++) {
                if (testIds[i] == testId) rIndex = i;
            }

            if (rIndex != -1 && referenceScores[rIndex] != 0) {
                // scoringType 0 compares firstAdjustedScore; any other value compares
                // lastAdjustedScore.
                if (scoringType == 0) {
                    scoreToCompare = testGroups[index].firstAdjustedScore()*1000;
                } else {
                    scoreToCompare = testGroups[index].lastAdjustedScore()*1000;
                }

                // Every reference value is 0 or positive, and 0 was ruled out above, so this check
                // always holds when it is reached.
                if (referenceScores[rIndex] > 0) {
                    tempScore = (int) Math.round(100 + 15 * (scoreToCompare - referenceScores[rIndex])/(scoreScales[rIndex]));
                }
            }
        }

        return tempScore;
    }

    /**
     * Searches testGroups linearly by the id field and returns the first matching position, or -1
     * when none matches. Callers use the result directly as an array index.
     */
    public static int indexOfTest(int testId) {
        int rIndex = -1;

        // Search for the test in the test group.
        for (int i = 0; i < testGroups.length; i++) {
            if (testGroups[i].id == testId) {
                rIndex = i;
                break;
            }
        }

        return rIndex;
    }

    /**
     * Submits the first test group result that has not been submitted yet.
     */
    public static void submitPending() {
        // currentTestIndex is static and SubmitTask reads it, so the index found here is the one
        // submitted. Each call sends only the first group with finishCount above 0 and submitted 0.
        // handleResponse marks that group by setting submitted to 1.
        currentTestIndex = 0;

        // If no group qualifies, nothing is sent and currentTestIndex ends equal to
        // testGroups.length.
        while (currentTestIndex < testGroups.length) {
            if (testGroups[currentTestIndex].submitted == 0 &&
                    testGroups[currentTestIndex].finishCount > 0) {
                if (DEBUG) Log.d("QBook", "un submitted index: " + currentTestIndex + "found");
                // The URL arrives as formUrl[0] in sendSubmission, and AsyncTask runs the request
                // off the UI thread.
                new SubmitTask().execute(new String[]{"https://stats.example/submit"});
                break;
            }

            currentTestIndex++;
        }
    }

    /**
     * Shared by submitPending and SubmitTask. Both the request and the reply use whatever index it
     * holds when they run, so it must not change between the two.
     */
    private static int currentTestIndex;

    /**
     * doInBackground builds and posts the form off the UI thread; onPostExecute then passes the
     * reply to handleResponse on the UI thread.
     */
    private static class SubmitTask extends AsyncTask {
        protected String sendSubmission (String... formUrl) {
            // The parameters come from the group that currentTestIndex names at the moment the
            // task runs.
            HashMap<String, String> params = testGroups[currentTestIndex].buildRequestParams();

            String result = WebUtil.postForm(formUrl[0], params);

            if (DEBUG) Log.d("QBook", "mFirstResHM:" + params.toString());

            return result;
        }

        protected void handleResponse (String result) {
            int newRes = WebUtil.getJsonInt(result, "newRes");
            // score is read only for the debug log.
            int score = WebUtil.getJsonInt(result, "score");

            if (DEBUG) Log.d("QBook", result);
            if (DEBUG) Log.d("QBook", "newRes:" + newRes);
            if (DEBUG) Log.d("QBook", "score:" + score);

            // A newRes of -1 leaves submitted at 0, so the next submitPending picks the same group
            // again.
            if (newRes != -1) {
                testGroups[currentTestIndex].submitted = 1;
            }
        }

        @Override
        protected Object doInBackground(Object[] formUrl) {
            // The varargs from execute arrive as Object[]; the cast succeeds because submitPending
            // passes a String[].
            return sendSubmission((String[])formUrl);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String)result);
        } // onPostExecute

    }

}
