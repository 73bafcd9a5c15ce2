/*
 * Shows the result of one test group. The group comes from the shared QBook.testGroups array,
 * picked by the "testNumber" extra, and is reloaded from assets when that array is null. Each
 * answer becomes a grid cell coded as correct, wrong or unanswered. Tapping a cell sets the
 * group's viewMode and reviewIndex, then opens ShowTest on the same index, which reads those
 * fields. The pending result is submitted on create, and the user record is saved on every pause.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Grade of the test group given by the "testNumber" extra: title, last score and one answer cell
 * per question (tapping a cell reviews that question in ShowTest). Sends the pending first result
 * and opens the IQ report.
 */
public class ShowGrade extends AppCompatActivity {
    private int testIndex = 0;
    private final String tag = "ShowGrade";
    private TestGroup currentTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_grade);

        // QBook.testGroups is static, so it can be null when the process was restarted on this
        // screen. Loading it here keeps the array lookup below from failing.
        if (QBook.testGroups == null) {
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), assetManager);
            if (QBook.DEBUG) Log.d(tag, "TestGroup was null in ShowGrade, reloaded");
        }

        // Without the extra, the field's initial 0 is kept, so the first group is shown. The index
        // is not checked against the array length.
        testIndex = getIntent().getIntExtra("testNumber", testIndex);
        currentTest = QBook.testGroups[testIndex];

        ((TextView) findViewById(R.id.grade_title)).setText(currentTest.title);
        ((TextView) findViewById(R.id.grade_score)).setText(getString(R.string.Last_score) + ": "
                + currentTest.lastCorrect + "/" + currentTest.tests.length);

        // 1 correct, -1 wrong, 0 unanswered (userChoices and correctAnswer are both 1-based)
        AnswerGridAdapter adapter = new AnswerGridAdapter(this);
        // The loop runs over userChoices but reads tests_complete at the same index, so
        // tests_complete must be at least as long. Example with correctAnswer 2: choice 2 gives 1,
        // choice 3 gives -1 and choice 0 gives 0.
        for (int i = 0; i < currentTest.userChoices.length; i++) {
            int choice = currentTest.userChoices[i];
            adapter.addAnswer(choice == 0 ? 0 : (choice == currentTest.tests_complete[i].correctAnswer ? 1 : -1));
        }
        GridView grid = (GridView) findViewById(R.id.answer_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any viewMode other than 0 puts ShowTest in review mode, which starts from
                // reviewIndex, here the tapped cell's position.
                currentTest.viewMode = 1;
                currentTest.reviewIndex = position;
                Intent intent = new Intent(ShowGrade.this, ShowTest.class);
                intent.putExtra("testNumber", testIndex);
                startActivity(intent);
            }
        });

        findViewById(R.id.button_iq_report).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ShowGrade.this, IQReport.class));
            }
        });

        QBook.submitPending();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the category list, closing the screens opened on top of it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(ShowGrade.this, ShowTestList.class);
            // finish() is called as well, because CLEAR_TOP only removes activities above an
            // existing ShowTestList; if none exists, a new list is started on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This save also runs when a cell tap starts ShowTest, so the viewMode and reviewIndex
        // just set are stored.
        QBook.saveUserRecord(getApplicationContext());
    }
}
