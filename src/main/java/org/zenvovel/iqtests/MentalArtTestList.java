/*
 * Lists the mental arithmetic variants as buttons. Each button starts GenTest2 with testTypeID 2
 * and a testTypeSubID: 0 for addition through 3 for division, and 4 for all four operations mixed.
 * A first press of the back key opens FirstPage in place of the default back behaviour.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MentalArtTestList extends AppCompatActivity {
    /**
     * Back navigation starts FirstPage as a new activity and does not call finish on this one.
     */
    private void goBack() {
        openFirstPage();
    }

    public void openFirstPage() {
        Intent intent = new Intent(this, FirstPage.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mental_art_test_list);
        setTitle(getString(R.string.Mental_arithmetic));

        Button button_addition = (Button) findViewById(R.id.button_addition);
        Button button_subtraction = (Button) findViewById(R.id.button_subtraction);
        Button button_multiplication = (Button) findViewById(R.id.button_multiplication);
        Button button_division = (Button) findViewById(R.id.button_division);
        Button button_all_four = (Button) findViewById(R.id.button_all_four);


        // All five listeners share one Intent. Each listener writes both extras before starting,
        // so values from an earlier click are always overwritten.
        final Intent intent =  new Intent(MentalArtTestList.this, GenTest2.class);

        button_addition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // testTypeID is 2 for every button here; only testTypeSubID differs between them.
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 0);

                startActivity(intent);
            }
        });


        button_subtraction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 1);
                startActivity(intent);
            }
        });


        button_multiplication.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 2);
                startActivity(intent);
            }
        });


        button_division.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 3);
                startActivity(intent);
            }
        });


        // Sub id 4 goes with the button for all four operations.
        button_all_four.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 4);
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the back key is handled here; every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A repeat count above 0 means the key is being held down. Those repeats are not
                // handled, so they fall through to super.onKeyDown instead of opening FirstPage
                // again.
                if ((event.getRepeatCount() == 0)) {
                    goBack();
                    handled = true;
                }

                break;
            default: {
                break;
            }

        }

        // handled is still false for any key not consumed above, so the activity's default
        // handling runs.
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }


}
