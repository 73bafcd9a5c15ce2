/*
 * Shows the description page for one test group, chosen by the testNumber extra: its title, icon,
 * question count and how much time is left or available. The start button opens ShowTest with the
 * same index. When the group names a description file, a second button shows that file as an HTML
 * sample in a dialog. If QBook.testGroups is null, the groups are loaded first, before any group
 * is read.
 */
package org.zenvovel.iqtests;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowTestDes extends AppCompatActivity {
    /**
     * Defaults to 0, which is kept when the launching Intent has no testNumber extra.
     */
    private int testIndex = 0;
    private final String tag = "ShowTestDes";
    private TestGroup currentTest;

    /**
     * Splits the seconds into minutes and seconds and joins only the non-zero parts. For example,
     * 125 gives the plural texts for 2 minutes and 5 seconds joined by the And string, 120 gives
     * the minutes text alone, and 0 gives "no time".
     */
    private String formatDuration(final int numSeconds) {
        String duration;
        int minutes;
        int seconds;
        String minutesText;
        String secondsText;

        minutes = numSeconds / 60;
        seconds = numSeconds % 60;

        minutesText = getResources().getQuantityString(R.plurals.Minutes, minutes, minutes);
        secondsText = getResources().getQuantityString(R.plurals.Seconds, seconds, seconds);

        if (minutes == 0 || seconds == 0) {
            if (minutes != 0 && seconds == 0) {
                duration = minutesText;
            } else if (minutes == 0 && seconds != 0) {
                duration = secondsText;
            } else {
                duration = "no time";
            }
        } else {
            duration = minutesText + " " + getResources().getString(R.string.And) + " " + secondsText;
        }

        return duration;
    }

    private void showSampleDialog() {
        // Does nothing when the group has no description file; onCreate also hides the sample
        // button in that case.
        if (currentTest.descFileName.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.webview_dialog, null);
            WebView webView = (WebView) layout.findViewById(R.id.test_desc_dialog_html);
            String pageContent = TestUtil.readTextAsset(getApplicationContext().getAssets(), "html/" + currentTest.descFileName);

            // The base URL lets relative links in the page resolve to files under the assets html
            // folder.
            webView.loadDataWithBaseURL("file:///android_asset/html/", pageContent, null, "UTF-8", null);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            builder.setView(layout);
            builder.setTitle(getString(R.string.Sample_test)+":");
            builder.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // Close dialog
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_show_test_des);

        // Loading must finish before testGroups is indexed below.
        if (QBook.testGroups == null) {
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), assetManager);

            if (QBook.DEBUG) Log.d(tag, "TestGroup was null in ShowTest, reloaded");
        }

        final Intent intent = getIntent();
        testIndex = intent.getIntExtra("testNumber", testIndex);

        currentTest = QBook.testGroups[testIndex];

        TextView titleTxt = (TextView) findViewById(R.id.test_desc_title);
        ImageView imageView = (ImageView) findViewById(R.id.test_desc_image);
        TextView introTxt = (TextView) findViewById(R.id.test_desc_text_view);
        FloatingActionButton btnStart = (FloatingActionButton) findViewById(R.id.button_start);
        TextView sampleBtn = (TextView) findViewById(R.id.test_desc_show_sample);

		titleTxt.setText(currentTest.title);

        String imageName = currentTest.icon;

        // An empty icon name leaves the layout's image unchanged.
        if (imageName.length() != 0) {
			imageView.setImageDrawable(TestUtil.getDrawableByName(getApplicationContext(), imageName));
		}

		String tempStr = getString(R.string.Number_of_questions, currentTest.tests.length) + "<br>";
		int numAnswered = currentTest.countAnswered();

		// A test counts as started once timeLeft is more than 3 seconds below time. A started
		// test shows the remaining time, worded differently depending on whether any answers
		// exist. Otherwise the full time is shown.
		if (currentTest.timeLeft < currentTest.time - 3 && numAnswered > 0) {
			// With time 600, a timeLeft of 596 lands in one of the two started branches, while 597
			// or more goes to the last branch and shows all 600 seconds.
			tempStr += "<br>" + getString(R.string.You_answered_X_questions, numAnswered) + " " +
					getString(R.string.You_have_X_minutes_left, formatDuration(currentTest.timeLeft)) + "<br>";
		} else if (currentTest.timeLeft < currentTest.time - 3 && numAnswered == 0) {
			tempStr += "<br>" + getString(R.string.You_have_already_viewed_some_of) + " " +
					getString(R.string.You_have_X_minutes_left, formatDuration(currentTest.timeLeft)) + "<br>";
		} else {
			// A test that has not been started shows its full time, not timeLeft.
			tempStr += getString(R.string.You_have_X_minutes_left, formatDuration(currentTest.time)) + "<br>";
		}

		introTxt.setText(Html.fromHtml(tempStr));
        introTxt.setMovementMethod(new ScrollingMovementMethod());

        LinearLayout.LayoutParams buttonParams;
        LinearLayout.LayoutParams textParams;

        // The weights add up to 10 in both branches: text 8 plus sample and start at 1 each, or
        // text 9 plus start 1 with the sample button gone.
        if (currentTest.descFileName.length() > 0) {
            textParams = (LinearLayout.LayoutParams)introTxt.getLayoutParams();
            textParams.weight = 8.0f;
            introTxt.setLayoutParams(textParams);

            buttonParams = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
            buttonParams.weight = 1.0f;
            sampleBtn.setLayoutParams(buttonParams);

            buttonParams = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
            buttonParams.weight = 1.0f;
            btnStart.setLayoutParams(buttonParams);
        } else {
            sampleBtn.setVisibility(View.GONE);

            textParams = (LinearLayout.LayoutParams)introTxt.getLayoutParams();
            textParams.weight = 9.0f;
            introTxt.setLayoutParams(textParams);

            buttonParams = (LinearLayout.LayoutParams)btnStart.getLayoutParams();
            buttonParams.weight = 1.0f;
            btnStart.setLayoutParams(buttonParams);
        }

        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the same testNumber on, so the test page opens the group described here.
                final Intent intent = new Intent(ShowTestDes.this, ShowTest.class);
                intent.putExtra("testNumber", testIndex);
                startActivity(intent);
            }
        });

        sampleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSampleDialog();
            }

        });
    }
}
