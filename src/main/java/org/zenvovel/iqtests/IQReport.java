/*
 * Shows an IQ report built from four fixed entries of QBook.testGroups. onCreate reloads the
 * groups if they are missing and fills a ScoreAdapter with those four in order, with IQ scores
 * shown. It sizes the grid to its content with setGridHeightByColumns and picks a title by whether
 * each entry has been finished at least once. Tapping an entry opens the test, or its description
 * if it was never finished.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class IQReport extends android.support.v7.app.AppCompatActivity {
    /**
     * Indices into QBook.testGroups. Grid positions map back through this array, so its order must
     * match the order in which entries are added to the adapter.
     */
    private final int []reportTestIndices = {0, 5, 6, 9};
    private final String tag = "IQReport";
    private Boolean debugEnabled = false;

    /**
     * Sets the grid height to the first item's height times the row count, plus 8 pixels. Rows are
     * items / columns only when items exceed columns; otherwise one item height is used. For
     * example, 4 items in 2 columns with 100-pixel items give 2 rows and 208. A grid with no
     * adapter is left unchanged.
     */
    public void setGridHeightByColumns(GridView gridView, int columns) {

        ListAdapter gridAdapter = gridView.getAdapter();
        if (gridAdapter == null) {
            // pre-condition
            return;
        } else {
            int totalHeight = 0;
            int items = gridAdapter.getCount();
            int rows = 0;

            View listItem = gridAdapter.getView(0, null, gridView);
            // Measuring with 0, 0 passes unspecified specs, so the item reports its natural size.
            listItem.measure(0, 0);
            totalHeight = listItem.getMeasuredHeight();

            if (items > columns){
                rows = items / columns;
                totalHeight *= rows;
            }
            ViewGroup.LayoutParams params = gridView.getLayoutParams();

            totalHeight += 8;
            params.height = totalHeight;
            gridView.setLayoutParams(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iq_report);

        debugEnabled = QBook.DEBUG;

        int takenCount = 0;

        if(QBook.testGroups == null)
        {
            AssetManager mAssetManager = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), mAssetManager);
            if(debugEnabled) {Log.d(tag, "TestGroup was null in ShowTest, reloaded");}
        }

        GridView grid = (GridView) findViewById(R.id.test_list);
        TextView title = (TextView) findViewById(R.id.title);
        Button reportBtn = (Button) findViewById(R.id.iq_report);

        ScoreAdapter adapter = new ScoreAdapter(getApplicationContext());

        if(QBook.testGroups != null)
        {
            for(int i = 0; i < reportTestIndices.length; i++)
            {
                adapter.addEntry(QBook.testGroups[reportTestIndices[i]]);
                if(QBook.testGroups[reportTestIndices[i]].finishCount != 0) {takenCount++;};
            }
        }


        adapter.showIqScore = true;

        grid.setAdapter(adapter);


        setGridHeightByColumns(grid, 2);

        // A null testGroups array leaves takenCount at 0, so the first title is shown.
        if(takenCount < reportTestIndices.length)
        {
            title.setText("First you need to finish the following " + reportTestIndices.length + " tests");
        }
        else
        {
            title.setText("Good job! Your IQ report (based on the first time that you did the tests):");
        }



        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if(QBook.testGroups != null)
                {
                    int testNumID = reportTestIndices[position];

                    // Untaken tests open their description first
                    Intent intent;
                    if (QBook.testGroups[testNumID].finishCount == 0)
                    {
                        intent =  new Intent(IQReport.this, ShowTestDes.class);
                    }
                    else {
                        intent = new Intent(IQReport.this, ShowTest.class);
                    }

                    intent.putExtra("testNumber", testNumID);

                    // Before the group opens, its view mode is reset, and its earlier answers are
                    // cleared if its finished flag is set.
                    QBook.testGroups[testNumID].viewMode = 0;
                    if (QBook.testGroups[testNumID].finished != 0) {
                        QBook.testGroups[testNumID].resetChoices();
                        QBook.testGroups[testNumID].finished = 0;
                    }
                    startActivity(intent);
                }
            }
        });
    }
}
