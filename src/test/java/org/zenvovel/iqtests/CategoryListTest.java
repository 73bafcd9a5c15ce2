/*
 * Robolectric tests that go from the launcher's logical-tests button to the category list, and
 * from there to the description screen. They check what each screen shows and which activity and
 * "testNumber" extra each tap starts. Each test starts after TestSupport.resetApp().
 * openLogicalList writes group 1's progress fields straight onto the shared QBook.testGroups
 * before the list is built, so the list shows one tried group and one untried group.
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 (category list, ShowTestList) and 4 (test description, ShowTestDes). */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {
    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * Takes the next activity the given screen started and checks its class and "testNumber"
     * extra. The default of -1 makes a missing extra fail. The intent is returned so it can build
     * the next screen.
     */
    private static Intent next(Activity from, Class<?> expected, int testNumber) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertEquals(testNumber, intent.getIntExtra("testNumber", -1));
        return intent;
    }

    /** Opens the logical tests' list from the launcher; group 1 has been tried. */
    private ShowTestList openLogicalList() {
        FirstPage page = Robolectric.buildActivity(FirstPage.class).setup().get();
        page.findViewById(R.id.button_logical).performClick();
        // These fields are set after the click but before the list activity is built, so its rows
        // are made from them.
        TestGroup tried = QBook.testGroups[1];
        tried.finishCount = 1;
        tried.lastCorrect = 2;
        tried.currentTest = 1;
        tried.userChoices[0] = 3;
        tried.submitted = 1; // already submitted
        return Robolectric.buildActivity(ShowTestList.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    @Test
    public void listShowsGroupsAndOpensDescriptionOrTest() {
        ShowTestList list = openLogicalList();
        assertEquals("Logical tests", list.getTitle().toString());
        ListView listView = list.findViewById(R.id.testTitleListView);
        // There must be one row for each id in the first list of QBook.groupTestIds.
        assertEquals(QBook.groupTestIds.get(0).size(), listView.getAdapter().getCount());
        View untried = listView.getChildAt(0);
        View tried = listView.getChildAt(1);
        assertEquals("Analogies: word pairs (level 1)", ((TextView) untried.findViewById(R.id.title)).getText().toString());
        assertEquals("Not tried!", ((TextView) untried.findViewById(R.id.last_result)).getText().toString());
        assertNotNull(((ImageView) untried.findViewById(R.id.icon)).getDrawable());
        assertEquals(QBook.testGroups[1].subtitle, ((TextView) tried.findViewById(R.id.title)).getText().toString());
        // The 1 and the 2 match the values set in openLogicalList, and 3 is the group's question
        // count.
        assertEquals("Progress:1/3\nLast score:2/3", ((TextView) tried.findViewById(R.id.last_result)).getText().toString());

        // An untried group opens its description, while a tried group goes straight to ShowTest
        // with its own index.
        listView.performItemClick(untried, 0, 0);
        next(list, ShowTestDes.class, 0);
        listView.performItemClick(tried, 1, 1);
        next(list, ShowTest.class, 1);

        shadowOf(list).clickMenuItem(R.id.action_info);
        assertEquals(info.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void descriptionShowsGroupSampleAndStartsTest() {
        ShowTestList list = openLogicalList();
        ListView listView = list.findViewById(R.id.testTitleListView);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        ShowTestDes des = Robolectric.buildActivity(ShowTestDes.class, next(list, ShowTestDes.class, 0)).setup().get();

        assertEquals(QBook.testGroups[0].title, ((TextView) des.findViewById(R.id.test_desc_title)).getText().toString());
        assertNotNull(((ImageView) des.findViewById(R.id.test_desc_image)).getDrawable());
        String intro = ((TextView) des.findViewById(R.id.test_desc_text_view)).getText().toString();
        // The intro is checked only for these substrings, so its other lines can change without
        // breaking the test.
        assertTrue(intro, intro.contains("Number of questions: 3"));
        assertTrue(intro, intro.contains("You have 1 minute and 30 seconds left."));

        des.findViewById(R.id.test_desc_show_sample).performClick();
        AlertDialog sample = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sample.isShowing());
        assertEquals("Sample test:", shadowOf(sample).getTitle().toString());
        WebView html = sample.findViewById(R.id.test_desc_dialog_html);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Finger is to hand as toe is to"));
        sample.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sample.isShowing());

        des.findViewById(R.id.button_start).performClick();
        next(des, ShowTest.class, 0);
    }
}
