/*
 * Tests for FirstPage and the info screen. setUp empties the SETTINGS preferences, so each test
 * starts as a first launch. The first test checks what a first launch sets up: the test catalogue,
 * a 15-digit user id, the run count, remote-config values copied into QBook and the Eula dialog,
 * then shows that a second launch keeps the id, counts a second run and skips the Eula once it was
 * agreed. The second test follows the back key home and the info menu to a mail chooser.
 */
package org.zenvovel.iqtests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (Start: FirstPage) and 2 (Info). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SharedPreferences settings;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    @Test
    public void firstLaunchCreatesUserCountsRunShowsEulaAndAppliesRemoteConfig() {
        // The flags are set to the opposite of the bundled defaults, so the assertions below can
        // only pass if the launch applied those defaults.
        QBook.showMemoryTestAd = false;
        QBook.showPaperFoldingTestAd = false;
        QBook.adPeriod = 0;
        ActivityController<FirstPage> launch = Robolectric.buildActivity(FirstPage.class).setup();
        FirstPage page = launch.get();

        assertEquals(18, QBook.testGroups.length);
        assertEquals(3, QBook.groupTestIds.size());
        String userId = settings.getString("mUserId", "");
        // The id is passed as the failure message, so a mismatch shows the value that was stored.
        assertTrue(userId, userId.matches("\\d{15}"));
        assertEquals(userId, QBook.userId);
        assertEquals(1, settings.getInt("mNumberOfRuns", 0));
        // res/xml/remote_config_defaults.xml
        assertTrue(QBook.showMemoryTestAd);
        assertTrue(QBook.showPaperFoldingTestAd);
        assertEquals(1, QBook.adPeriod);
        // The cut_letters view is hidden while all six category buttons stay visible.
        assertEquals(View.GONE, page.findViewById(R.id.cut_letters).getVisibility());
        for (int id : new int[]{R.id.button_logical, R.id.button_numerical, R.id.button_spatial,
                R.id.button_memory, R.id.paper_folding, R.id.mental_art}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }

        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals("Eula", shadowOf(eula).getTitle().toString());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        launch.pause(); // the agreement is put at the click and stored by the next commit
        assertTrue(settings.getBoolean("mEulaAgreed", false));
        launch.stop().destroy();

        // After the reset, a null latest dialog shows the second launch raised no Eula.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(FirstPage.class).setup();
        // The second launch raises the run count to 2 and keeps the same user id.
        assertEquals(2, settings.getInt("mNumberOfRuns", 0));
        assertEquals(userId, QBook.userId);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backGoesHomeAndInfoMailsTheDeveloper() {
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        // Back on the first page starts the home screen rather than just closing the activity.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        shadowOf(page).clickMenuItem(R.id.action_info);
        Intent toInfo = shadowOf(page).getNextStartedActivity();
        assertEquals(info.class.getName(), toInfo.getComponent().getClassName());

        info infoPage = Robolectric.buildActivity(info.class, toInfo).setup().get();
        infoPage.findViewById(R.id.tvContact).performClick();
        Intent chooser = shadowOf(infoPage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Only the scheme and the start of the URI are checked, with a space in the subject
        // encoded as %20.
        assertTrue(mail.getData().toString(), mail.getData().toString().startsWith("mailto:feedback@mail.example?subject=IQ%20and"));
    }
}
