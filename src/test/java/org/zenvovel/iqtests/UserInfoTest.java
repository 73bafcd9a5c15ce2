/*
 * Drives the real screens under Robolectric: the settings action on the category list starts the
 * user-info form. Filling the spinners and age and pressing the button writes the answers both to
 * the SETTINGS preferences and to QBook's static fields, then starts the grade screen. A second
 * press with an empty age checks the zero fallback.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the user-info form (uInfo), opened by the category list's settings action. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    @Before
    public void setUp() {
        // QBook's fields are static and outlive a test, so an earlier userInfoAsked or age would
        // otherwise leak in.
        TestSupport.resetApp();
    }

    @Test
    public void formSavesCodesToSettingsAndQBookThenOpensGrade() {
        ShowTestList list = Robolectric.buildActivity(ShowTestList.class).setup().get();
        // Robolectric records the started intent instead of launching it; the form is then built
        // from that intent by hand.
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent toForm = shadowOf(list).getNextStartedActivity();
        assertEquals(uInfo.class.getName(), toForm.getComponent().getClassName());

        uInfo form = Robolectric.buildActivity(uInfo.class, toForm).setup().get();
        ((Spinner) form.findViewById(R.id.spinner_country)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_edu)).setSelection(4);
        ((Spinner) form.findViewById(R.id.spinner_gender)).setSelection(1);
        ((EditText) form.findViewById(R.id.edit_text_age)).setText("34");
        // The spinner positions 2, 4 and 1 are expected to map to GB, M and F, so these checks
        // must change if the spinner arrays are reordered.
        form.findViewById(R.id.button).performClick();

        // The file name and keys must match the ones uInfo writes, or every read falls back to its
        // default.
        SharedPreferences settings = form.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("mUserInfoAsked", false));
        assertEquals(34, settings.getInt("mUserAge", 0));
        assertEquals("GB", settings.getString("mUserCountryCodeUserIndicated", ""));
        assertEquals("M", settings.getString("mUserEduCode", ""));
        assertEquals("F", settings.getString("mUserGender", ""));
        assertTrue(QBook.userInfoAsked);
        assertEquals(34, QBook.userAge);
        assertEquals("GB", QBook.userCountryCode);
        assertEquals("M", QBook.userEduCode);
        assertEquals("F", QBook.userGender);

        // getNextStartedActivity removes the intent it returns, so the check after the second
        // press sees only the new one.
        Intent toGrade = shadowOf(form).getNextStartedActivity();
        assertEquals(ShowGrade.class.getName(), toGrade.getComponent().getClassName());
        // The -1 default separates a missing extra from the expected 0.
        assertEquals(0, toGrade.getIntExtra("testNumber", -1));

        // An empty age is stored as 0 and the grade still opens.
        ((EditText) form.findViewById(R.id.edit_text_age)).setText("");
        form.findViewById(R.id.button).performClick();
        assertEquals(0, settings.getInt("mUserAge", -1));
        assertEquals(0, QBook.userAge);
        assertEquals(ShowGrade.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
