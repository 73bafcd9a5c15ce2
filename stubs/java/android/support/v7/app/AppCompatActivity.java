// Stand-in for the support library's AppCompatActivity: a plain Activity base class for the
// app's screens (the app calls nothing on it that Activity lacks).
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
