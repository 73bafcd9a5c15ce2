/*
 * Menu of three memory tests. Each button opens MemoryTest with its own memTestType, 0, 1 or 2,
 * and an alphabet size of 10, and Back returns to FirstPage.
 */
package org.zenvovel.iqtests;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MemoryTestList extends android.support.v7.app.AppCompatActivity {

    private void goBack() {
        openFirstPage();
    }

    public void openFirstPage()
    {
        Intent i = new Intent(this, FirstPage.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_test_list);
        this.setTitle("Memory tests");

        Button numerical      = (Button) findViewById(R.id.button_numerical);
        Button ordered      = (Button) findViewById(R.id.button_alphabetical);
        Button picture_seq      = (Button) findViewById(R.id.button_picture_seq);
        // One Intent is shared by all three buttons. Each click sets both extras again, so no
        // value carries over from an earlier click.
        final Intent intent = new Intent(this, MemoryTest.class);
        numerical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("memTestType", 0);
                intent.putExtra("memTestAlphabetSize", 10);
                startActivity(intent);
            }
        });

        ordered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("memTestType", 1);
                intent.putExtra("memTestAlphabetSize", 10);
                startActivity(intent);
            }
        });

        picture_seq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("memTestType", 2);
                intent.putExtra("memTestAlphabetSize", 10);
                startActivity(intent);
            }
        });

    }

    /**
     * A first Back press opens FirstPage as a new activity and consumes the key. Repeats of a held
     * Back key and all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
