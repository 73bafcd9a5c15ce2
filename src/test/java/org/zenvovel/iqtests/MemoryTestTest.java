/*
 * Drives a picture-sequence memory session from MemoryTestList to MemoryTest and checks how
 * sequence length adapts, what is stored and where back leads. The round helper reads the sequence
 * from the slots, ends memorising either by the clock or by the ready button, makes and clears one
 * wrong pick, recalls the sequence with an optional wrong slot, and checks each slot's colour.
 * Results end up in the MemoryTest preferences, a CSV log in the files directory and a static JSON
 * string read by reflection.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemoryTestTest {
    private MemoryTest m;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    private static Object shown(View v) {
        // Items are compared by value: the bitmap of an image choice or the trimmed text of a text
        // choice.
        return v instanceof ImageView ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()
                : ((TextView) v).getText().toString().trim();
    }

    private View choice(Object item, boolean same) {
        // Choice buttons have consecutive ids; the loop has no bound and stops only at a button
        // that matches, or fails to match when same is false.
        for (int k = 0; ; k++) if (shown(m.findViewById(2000 + k)).equals(item) == same) return m.findViewById(2000 + k);
    }

    /** Memorises a round of the given length, recalls it (slot wrongAt gets a wrong choice), checks the colours. */
    private String round(int length, boolean byClock, int wrongAt) {
        ViewGroup slots = m.findViewById(R.id.question_wrapper);
        ViewGroup buttons = m.findViewById(R.id.button_wrapper);
        assertEquals(length, slots.getChildCount());
        Object[] seq = new Object[length];
        for (int j = 0; j < length; j++) seq[j] = shown(slots.getChildAt(j));
        if (byClock) {
            // Memorising lasts one second more than the sequence length, so a round of 3 starts at
            // 0:04.
            assertEquals("Time: 0:0" + (length + 1), m.getTitle().toString());
            // Each tick here runs a frame late, so a little is added to the nominal time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 * (length + 1) + 200));
        } else {
            buttons.getChildAt(1).performClick(); // "I am ready"
        }
        // A positive height shows the choice buttons were sized.
        assertTrue(m.findViewById(2000).getLayoutParams().height > 0); // sized from the start screen's height
        choice(seq[0], false).performClick();
        // A wrong pick followed by the back arrow leaves slot 0 empty, so the recall below starts
        // clean.
        m.findViewById(2010).performClick(); // the back arrow clears slot 0 again
        // Every slot gets its right item except slot wrongAt; a wrongAt of -1 means every slot is
        // right.
        for (int j = 0; j < length; j++) choice(seq[j], j != wrongAt).performClick();
        for (int j = 0; j < length; j++) {
            int colour = m.getColor(j == wrongAt ? R.color.PaleVioletRed : R.color.PaleGreen);
            assertEquals(colour, ((ColorDrawable) slots.getChildAt(j).getBackground()).getColor());
        }
        // The first button reads Next while the session goes on and Back once it has ended.
        return ((TextView) buttons.getChildAt(0)).getText().toString();
    }

    private void pressBack() {
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void picturesSessionsAdaptAndAreSaved() throws Exception {
        MemoryTestList list = Robolectric.buildActivity(MemoryTestList.class).setup().get();
        int[] buttonIds = {R.id.button_numerical, R.id.button_alphabetical, R.id.button_picture_seq};
        Intent intent = null;
        // All three list buttons are tried, and the last intent, picture type 2, is the one kept.
        for (int type = 0; type < 3; type++) {
            list.findViewById(buttonIds[type]).performClick();
            intent = shadowOf(list).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("memTestType", -1));
        }
        m = Robolectric.buildActivity(MemoryTest.class, intent).setup().get();
        SharedPreferences prefs = m.getSharedPreferences("MemoryTest", 0);
        View start = m.findViewById(R.id.button_start);

        // Session 1: the clock ends the memorising; a pass, then Back on the answer screen saves it.
        start.performClick();
        assertEquals(m.getString(R.string.Next), round(3, true, -1));
        pressBack();
        assertEquals(1, prefs.getInt("mNRunMemTestMem_Pic10", 0));
        // A passed round of 3 items scores 3.
        assertEquals(3, prefs.getInt("mMemScoreLastMem_Pic10", 0));
        assertTrue(((TextView) m.findViewById(R.id.text_view_user_score)).getText().toString().startsWith("Last score: 3"));
        Field results = MemoryTest.class.getDeclaredField("results"); // the submitted payload is JSON
        results.setAccessible(true);
        JSONObject sent = new JSONObject((String) results.get(null));
        // cai0 holds one entry for each item in the round.
        assertEquals(3, sent.getJSONArray("cai0").length());
        assertTrue(sent.has("indInAlphabet") && sent.has("alphabetName") && sent.has("uai0"));

        // Session 2: lengthened to 4; a failure before any pass shortens; a failure after a pass ends it.
        m.findViewById(R.id.button_start).performClick();
        ViewGroup buttons = m.findViewById(R.id.button_wrapper);
        // After the earlier pass the session grows to 4; a wrong slot before any pass in this
        // session shortens it to 3.
        assertEquals(m.getString(R.string.Next), round(4, false, 1));
        buttons.getChildAt(0).performClick();
        assertEquals(m.getString(R.string.Next), round(3, false, -1));
        buttons.getChildAt(0).performClick();
        // A pass at 3 grows the next round to 4, and the wrong slot that follows, coming after a
        // pass, ends the session.
        assertEquals(m.getString(R.string.Back), round(4, false, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the end ticker submits
        assertEquals(2, prefs.getInt("mNRunMemTestMem_Pic10", 0));
        // The last score stays 3, the longest sequence passed in the session.
        assertEquals(3, prefs.getInt("mMemScoreLastMem_Pic10", 0));
        List<String> csv = Files.readAllLines(new File(m.getFilesDir(), "LogMem_Pic10.csv").toPath());
        assertEquals(3, csv.size());
        // The log has three lines, and the last holds the score 3 in its third field.
        assertEquals("3", csv.get(2).split(",")[2]);

        // Back mid-round drops the round; back on the start screen opens the list.
        m.findViewById(R.id.button_start).performClick();
        // Back mid-round drops the round, so the run count stays 2 and the start screen shows
        // again.
        pressBack();
        assertEquals(2, prefs.getInt("mNRunMemTestMem_Pic10", 0));
        assertTrue(m.findViewById(R.id.button_start).isShown());
        // Clearing first makes sure the activity read next is the one started by back on the start
        // screen.
        shadowOf(m).clearNextStartedActivities();
        pressBack();
        assertEquals(MemoryTestList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
