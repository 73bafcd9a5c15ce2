/*
 * Lists the tests of the category in QBook.selectedCategory and starts the one tapped. onCreate
 * reloads the shared QBook.testGroups from assets if it is null, maps list positions to test
 * indexes through QBook.groupTestIds, and fills the adapter. A tap resets that test's state in
 * QBook, then opens either its description or the test itself. The user record is saved on each
 * pause and the list is redrawn on each resume, so progress kept in the shared test groups shows
 * on return.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class ShowTestList extends android.support.v7.app.AppCompatActivity {

    private Boolean loggingEnabled = true;
    TestListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loggingEnabled = QBook.DEBUG;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        setTitle(QBook.categoryTitle);
        // The shared test groups can be null at this point, so they are reloaded from assets
        // before any entry is read.
        if (QBook.testGroups == null) {
            AssetManager assets = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), assets);
            if (loggingEnabled) Log.d("ShowTestList", "TestGroup was null in ShowTestList, reloaded");
        }
        QBook.initAds(getApplicationContext());
        if (QBook.LOG_ENABLED) QBook.requestAd();
        ArrayList<Integer> tids = QBook.groupTestIds.get(QBook.selectedCategory);
        // Row i maps to testIndices[i], an index into QBook.testGroups; with ids [4, 7], tapping
        // row 1 opens test 7. The array is final so that the click listener can use it.
        final int[] testIndices = new int[tids.size()];
        for (int i = 0; i < tids.size(); i++) testIndices[i] = tids.get(i);
        ListView testListView = (ListView) findViewById(R.id.testTitleListView);
        adapter = new TestListAdapter(getApplicationContext());
        // If loading still leaves testGroups null, the list stays empty and taps do nothing.
        if (QBook.testGroups != null) {
            for (int i = 0; i < testIndices.length; i++)
                adapter.addEntry(QBook.testGroups[testIndices[i]]);
        }

        testListView.setAdapter(adapter);

        testListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        if (QBook.testGroups != null) {
                            Intent i;
                            // A test with finishCount 0 opens its description screen instead of the
                            // test itself.
                            if (QBook.testGroups[testIndices[position]].finishCount == 0)
                                i = new Intent(ShowTestList.this, ShowTestDes.class);
                            else i = new Intent(ShowTestList.this, ShowTest.class);
                            i.putExtra("testNumber", testIndices[position]);
                            QBook.testGroups[testIndices[position]].viewMode = 0;
                            // A nonzero finished marks an earlier attempt, so its choices are
                            // cleared and finished is zeroed before the test starts again.
                            if (QBook.testGroups[testIndices[position]].finished != 0) {
                                QBook.testGroups[testIndices[position]].resetChoices();
                                QBook.testGroups[testIndices[position]].finished = 0;
                            }
                            // The reset runs before startActivity, so the screen that opens starts
                            // from cleared choices.
                            startActivity(i);
                        }
                    }
                });
        QBook.submitPending();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test_list, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts FirstPage and still passes the key on to the default handling, which for Back
        // normally finishes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(ShowTestList.this, FirstPage.class);
            startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info)
        {
            startActivity(new Intent(this, info.class));
            return true;
        }
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, uInfo.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause writes the user record each time the screen is left.
        QBook.saveUserRecord(getApplicationContext());
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the rows so that changes made to the shared test groups while another screen was
        // open are shown.
        adapter.notifyDataSetChanged();
    }
}
