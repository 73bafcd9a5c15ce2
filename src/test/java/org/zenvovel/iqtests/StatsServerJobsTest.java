/*
 * Exercises the app's network jobs against a stats server that keeps data across runs: the country
 * lookup at launch, sending the user-info form, sending finished test groups, and fetching and
 * submitting population statistics for a generated test and a memory test. Because earlier entries
 * stay on the server, the tests compare counts before and after an action rather than fixed
 * totals. Replies arrive off the main thread, so each test waits with TestSupport.await until the
 * stored result appears.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 (population statistics) and 16 (submissions) against the stats-server stand-in
 * (stubs/server/StatsServer.java), which keeps everyone's data: only changes are compared.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsServerJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // Clearing SETTINGS removes any stored country code and the user-info flag, so each test
        // sees them appear only through its own launch.
        app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Posts one score straight to the server under a fixed user, outside the app, to seed the
     * population data; a reply without "rx":1 fails the test at once.
     */
    private static void postScore(String url, String testID, int score) {
        HashMap<String, String> form = new HashMap<>();
        form.put("testID", testID);
        form.put("userID", "StatsServerJobsTest");
        form.put("score", Integer.toString(score));
        assertTrue(WebUtil.postForm(url, form).contains("\"rx\":1"));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void countryLookupAtLaunchStoresCountryCode() throws Exception {
        Robolectric.buildActivity(FirstPage.class).setup();
        SharedPreferences settings = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // The lookup finishes in the background, so the test waits until a non-empty code has been
        // stored.
        TestSupport.await("country code", () -> settings.getString("mUserCountryCode", "").length() > 0);
        assertEquals("US", settings.getString("mUserCountryCode", "")); // stubs/server/countries.txt
        // The same code is also held in QBook for use while the app runs.
        assertEquals("US", QBook.ipCountryCode);
    }

    @Test
    public void userInfoFromTheFormIsSubmittedAtTheNextLaunch() throws Exception {
        uInfo form = Robolectric.buildActivity(uInfo.class).setup().get();
        ((EditText) form.findViewById(R.id.edit_text_age)).setText("27");
        form.findViewById(R.id.button).performClick();
        SharedPreferences settings = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Pressing the form's button does not send the answers: the flag stays false until the
        // next FirstPage launch sends them.
        assertFalse(settings.getBoolean("mUserInfoSubmitted", false));

        Robolectric.buildActivity(FirstPage.class).setup();
        TestSupport.await("uInfoRx", () -> settings.getBoolean("mUserInfoSubmitted", false));
        assertTrue(QBook.userInfoSubmitted);
    }

    @Test
    public void finishedGroupsAreSentOnceAndAGeneratedTestsResultIsSubmitted() throws Exception {
        // The first launch loads the groups; the loop then marks groups 2 and 6 as finished once
        // with 30 s spent.
        Robolectric.buildActivity(ShowTestList.class).setup();
        for (int i : new int[]{2, 6}) { // as ShowTest's finish leaves them
            QBook.testGroups[i].finishCount = 1;
            QBook.testGroups[i].firstTimeSpent = 30;
        }
        // Each later launch sends one finished group that is still unsent: this one sends group 2
        // while group 6 stays at 0, and the next sends group 6 without sending group 2 again.
        Robolectric.buildActivity(ShowTestList.class).setup();
        TestSupport.await("newRes for group 2", () -> QBook.testGroups[2].submitted == 1);
        assertEquals(0, QBook.testGroups[6].submitted);
        Robolectric.buildActivity(ShowTestList.class).setup();
        TestSupport.await("newRes for group 6", () -> QBook.testGroups[6].submitted == 1);
        assertEquals(1, QBook.testGroups[2].submitted);

        // Paper folding from the launcher: its time runs out, the score is saved and submitted.
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        page.findViewById(R.id.paper_folding).performClick();
        // The activity is built from the intent FirstPage recorded, so it runs with the extras the
        // launcher chose.
        GenTest2 test = Robolectric.buildActivity(GenTest2.class, shadowOf(page).getNextStartedActivity()).setup().get();
        SharedPreferences stats = app.getSharedPreferences("GenTest", 0);
        TestSupport.await("statistics on open", () -> stats.getInt("mRxFromServerPF_4", 0) == 1);
        // The count read after the fetch on open is the baseline that the submission must raise,
        // since other runs' entries are already on the server.
        int before = stats.getInt("mNumberOfEntryInServerPF_4", -1);
        test.findViewById(R.id.button_start).performClick();
        // Three minutes of looper time let the clock run out with no answers given, which ends the
        // run and stores it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(1, stats.getInt("mNRunGenTestPF_4", 0));
        TestSupport.await("submission reply", () -> stats.getInt("mNumberOfEntryInServerPF_4", -1) > before);
    }

    @Test
    public void startScreensShowPopulationStatisticsOnOpenAndRefresh() throws Exception {
        // Generated test (paper folding): fetched on open. An earlier own run averaged 1000.
        for (int s = 2; s <= 4; s++) postScore("https://stats.example/submit", "PF_4", s);
        SharedPreferences gen = app.getSharedPreferences("GenTest", 0);
        // One earlier run with a mean of 1000, far above the posted scores of 2 to 4, so the
        // comparison line has to read better than 99.999%.
        gen.edit().putInt("mNRunGenTestPF_4", 1).putFloat("mScoreMeanPF_4", 1000f).commit();
        Intent paperFolding = new Intent(app, GenTest2.class).putExtra("testTypeID", 1).putExtra("testTypeSubID", 4);
        GenTest2 test = Robolectric.buildActivity(GenTest2.class, paperFolding).setup().get();
        TestSupport.await("statistics on open",
                () -> text(test, R.id.text_view_population_stat).startsWith("Average population score: "));
        assertTrue(text(test, R.id.text_view_user_score_comp_population_stat)
                .startsWith("Spatial ability: better than 99.999% of the population"));
        // The entry count after opening; one more posted score must raise it once refresh fetches
        // again.
        int seen = gen.getInt("mNumberOfEntryInServerPF_4", 0);
        postScore("https://stats.example/submit", "PF_4", 3);
        test.findViewById(R.id.button_refresh_stat).performClick();
        TestSupport.await("refreshed statistics", () -> gen.getInt("mNumberOfEntryInServerPF_4", 0) > seen);

        // Memory test (digits): its start screen shows what is stored until refresh fetches.
        for (int s = 2; s <= 4; s++) postScore("https://memstat.example/submit", "Mem_Num10", s);
        // The same seeding for the memory test's own preferences file and keys: one run with a
        // mean of 1000.
        app.getSharedPreferences("MemoryTest", Context.MODE_PRIVATE).edit()
                .putInt("mNRunMemTestMem_Num10", 1).putFloat("mMemScoreMeanMem_Num10", 1000f).commit();
        Intent digits = new Intent(app, MemoryTest.class).putExtra("memTestType", 0).putExtra("memTestAlphabetSize", 10);
        MemoryTest memory = Robolectric.buildActivity(MemoryTest.class, digits).setup().get();
        // This is checked without waiting, so it sees the screen before any fetch; only the
        // refresh below brings in the average.
        assertTrue(text(memory, R.id.text_view_population_stat).contains("Connect to the internet to update"));
        memory.findViewById(R.id.button_refresh_stat).performClick();
        TestSupport.await("refreshed memory statistics",
                () -> text(memory, R.id.text_view_population_stat).startsWith("Average population score: "));
        assertTrue(text(memory, R.id.text_view_user_score_comp_population_stat)
                .startsWith("Working memory: better than 99.999% of the population"));
    }
}
