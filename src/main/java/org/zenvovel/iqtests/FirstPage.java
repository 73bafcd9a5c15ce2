/*
 * Start screen of the app. onCreate loads shared test data and the user record into QBook and
 * starts remote config. It then reads the "SETTINGS" preferences into QBook fields, creating a
 * user id on first run, counting runs and showing the licence dialog until it is accepted. Two
 * background tasks may follow: an IP country lookup when no country is stored, and a user-info
 * upload when the info was asked for but not yet confirmed by the server. Both write results
 * through the static editor that onCreate sets up, so they depend on onCreate having run first.
 * The category buttons set QBook selection fields and open the matching test screens.
 */
package org.zenvovel.iqtests;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Random;

public class FirstPage extends android.support.v7.app.AppCompatActivity {

    /**
     * Shared by the activity and both task classes; assigned in onCreate, which must run before
     * any task callback uses it.
     */
    private static SharedPreferences preferences;
    /**
     * One editor for the whole screen: puts made by the dialog and the tasks reach storage with
     * the next commit on it, including the one in onPause.
     */
    private static SharedPreferences.Editor editor;
    public int runCount;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Shows the licence text with one button. Agreeing only puts mEulaAgreed into the shared
     * editor; it reaches storage with a later commit on that editor, such as the one in onPause.
     */
    private void showEulaDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Eula");

        alertDialogBuilder
                .setMessage(R.string.eula)
                .setPositiveButton("I agree.",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        editor.putBoolean("mEulaAgreed", true);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Looks up the country code of the device's IP address.
    public class CountryLookupTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on the worker thread through doInBackground and returns the response body as text
         * for onPostExecute.
         */
        protected String requestCountryCode(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            return WebUtil.fetchText(urls[0]);
        }

        /**
         * Runs on the UI thread. The countryCode field is kept in QBook.ipCountryCode whatever its
         * length, but only a two-letter code is saved to mUserCountryCode. Any other value leaves
         * the stored code empty, so onCreate starts another lookup on the next start.
         */
        protected void onCountryCodeReceived(String response) {

            QBook.ipCountryCode = WebUtil.getJsonString(response, "countryCode");
            if(QBook.ipCountryCode != null)
            {
                if(QBook.ipCountryCode.length() == 2)
                {
                    editor.putString("mUserCountryCode", QBook.ipCountryCode);
                    editor.commit();
                }
            } else
            {
                if (QBook.DEBUG) {
                    Log.d("FirstPage", "Cannot get location.");
                }
            }

            if (QBook.DEBUG) {Log.d("FirstPage", "country code extracted based on IP as: " + QBook.ipCountryCode);}

        }

        @Override
        protected String doInBackground(String... params) {
            return requestCountryCode(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onCountryCodeReceived(s);
        }
    }

    // Submits the user info to the stats server and remembers when it was received.
    public static class UserInfoSubmitTask extends AsyncTask<String, Void, String> {

        /**
         * Worker-thread step: builds the form fields from QBook state, posts them to the URL given
         * to execute and returns the server's JSON reply.
         */
        protected String sendUserInfo(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            HashMap params = buildRequestParams();


            String responseJson = WebUtil.postForm(urls[0], params);
            if(QBook.DEBUG) {Log.d("FirstPage", "mFirstResHM:" + params.toString());}


            return responseJson;
        }

        /**
         * Only a reply whose uInfoRx field is 1 marks the info as submitted, both in QBook and in
         * mUserInfoSubmitted. Any other reply leaves the flag false, so onCreate sends the info
         * again on a later start.
         */
        protected void onUserInfoSubmitted(String response) {

            int uInfoRx = WebUtil.getJsonInt(response, "uInfoRx");
            if (QBook.DEBUG) {Log.d("FirstPage", response); Log.d("FirstPage", "uInfoRx:" + uInfoRx);}
            if (uInfoRx == 1)
            {
                QBook.userInfoSubmitted = true;
                editor.putBoolean("mUserInfoSubmitted", true);
                editor.commit();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return sendUserInfo(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onUserInfoSubmitted(s);
        }
    }

    /**
     * Collects the profile fields from QBook for the upload, plus two derived fields. rHash is the
     * user id with a fixed suffix, hashed with SHA-256, hex-encoded, then hashed and hex-encoded
     * again. u is the build tag wrapped in fixed letters and XORed with a key. Every value is read
     * from QBook fields at the moment the task runs.
     */
    public static HashMap buildRequestParams()
    {

        HashMap params = new HashMap();

        String rHash = WebUtil.toHex(WebUtil.sha256(WebUtil.toHex(WebUtil.sha256(QBook.userId + ("SALT_PLACEHOLDER")))));


        params.put("userID", QBook.userId);
        params.put("locale", QBook.localeCountry);
        params.put("country_ip", QBook.ipCountryCode);
        params.put("country", QBook.userCountryCode);
        params.put("age", Integer.toString(QBook.userAge));
        params.put("edu", QBook.userEduCode);
        params.put("gender", QBook.userGender);


        // XOR the tagged id with the key, byte by byte
        String taggedId = "WZ" + QBook.buildTag + "PN";
        // getBytes uses the platform default charset, and new String below decodes with the same
        // charset.
        byte    []taggedBytes = taggedId.getBytes();
        byte    []keyBytes = ("XOR_KEY_PLACEHOLDER_0123456789012345678901234567890123456789012345678901234567890123456789012345").getBytes();
        // Each tag byte is XORed with the key byte at the same index, so the key must be at least
        // as long as the tagged id. For example, in debug builds the tag is WZinDebugPN, 11 bytes,
        // which use the first 11 key bytes.
        for(int i = 0; i < taggedBytes.length; i++)
        {
            taggedBytes[i] = (byte) (taggedBytes[i] ^ keyBytes[i]);

        }


        params.put("u", new String (taggedBytes));
        params.put("rHash", rHash);

        return params;
    }

    /**
     * Turns developer mode off and sets the in-app defaults from remote_config_defaults before
     * fetching, so getters return those defaults until a fetch is activated.
     */
    private void initRemoteConfig()
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();

        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        fetchRemoteConfig();
    }

    private void fetchRemoteConfig()
    {
        // initRemoteConfig turns developer mode off, so this one-day cache expiry is the one
        // passed to fetch.
        long cacheExpiration = 86400; // one day in seconds
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled())
        {
            cacheExpiration = 0;
        }
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Fetched values are activated only on success, but the ad settings below
                        // are read in both cases. After a failure they come from values activated
                        // earlier or from the defaults.
                        if (task.isSuccessful()) {
                            if(QBook.DEBUG){Toast.makeText(FirstPage.this, "Fetch Succeeded",
                                    Toast.LENGTH_SHORT).show();
                            }
                            remoteConfig.activateFetched();
                        } else
                        {
                            if(QBook.DEBUG){Toast.makeText(FirstPage.this, "Fetch Failed",
                                    Toast.LENGTH_SHORT).show();}
                        }


                        QBook.showMemoryTestAd = remoteConfig.getBoolean("show_int_ad_memory_test");
                        QBook.showPaperFoldingTestAd = remoteConfig.getBoolean("show_int_ad_paper_folding_test");
                        // int_ad_period is read as a long and narrowed to int.
                        QBook.adPeriod = (int)remoteConfig.getLong("int_ad_period");

                    }
                });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page2);

        // Test groups are loaded only when QBook holds none yet; otherwise the existing groups are
        // reused.
        if(QBook.testGroups == null)
        {
            AssetManager mAssetManager = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), mAssetManager);
            if(QBook.DEBUG) {Log.d("FirstPage", "TestGroup was null in ShowTestList, reloaded");}
        }

        QBook.loadUserRecord(getApplicationContext());

        if(QBook.LOG_ENABLED)
        {
            QBook.requestAd();
        }

        // Runs before the preference reads below. The fetch completes later on the main thread and
        // only then sets the QBook ad fields.
        initRemoteConfig();

        // In debug builds buildTag is overwritten before the settings are read.
        if(QBook.DEBUG) {QBook.buildTag = "inDebug";}


        this.setTitle(getString(R.string.Categorized_IQ_tests));

        if(QBook.USE_SAMPLE_DATA)
        {
            QBook.playStoreUrl = "http://www.amazon.com/gp/product/B013X8HVPC";
        }
        else
        {
            QBook.playStoreUrl = "https://play.google.com/store/apps/details?id=org.zenvovel.iqtests";
        }



        // Each value below has a default that marks it unset: 0 for age, U for education, gender
        // and chosen country, 0 runs and no licence agreement.
        preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        editor = preferences.edit();
        QBook.userAge = preferences.getInt("mUserAge", 0);

        QBook.userEduCode = preferences.getString("mUserEduCode", "U");
        QBook.userGender = preferences.getString("mUserGender", "U");
        QBook.userCountryCode = preferences.getString("mUserCountryCodeUserIndicated", "U");
        runCount = preferences.getInt("mNumberOfRuns", 0);
        boolean eulaAgreed = preferences.getBoolean("mEulaAgreed", false);



        // Counts this start; the new count is put under mNumberOfRuns further down and committed
        // with the other puts.
        runCount++;

        QBook.userId = preferences.getString("mUserId", "");
        // An empty id means first start. The new id is the current Unix time in seconds followed
        // by a five-digit random number from 10000 to 99998. For example, 1500000000 and 12345
        // give 150000000012345. apply saves it in the background.
        if(QBook.userId.equals(""))
        {
            if(QBook.DEBUG){Log.d("FirstPage", "first time to load UID, making UID");}
            Random r = new Random();
            QBook.userId = Long.valueOf(System.currentTimeMillis() / 1000).toString() + (r.nextInt(89999) + 10000);

            editor.putString("mUserId", QBook.userId);
            editor.apply();
            if(QBook.DEBUG) {Log.d("FirstPage", "UID created as:" + QBook.userId);}
        } else if(QBook.DEBUG){Log.d("FirstPage", "UID loaded as:" + QBook.userId);}


        try
        {
            // userIdLastDigit is the id's last digit, 0 to 9. A last character that is not a digit
            // falls back to 0.
            QBook.userIdLastDigit = Integer.valueOf(QBook.userId.substring(QBook.userId.length() - 1));
        }
        catch (Exception e)
        {
            QBook.userIdLastDigit = 0;
            if(QBook.DEBUG){Log.d("FirstPage", "Last digit forced to 0");}
        }


        Configuration config = getResources().getConfiguration();
        QBook.localeCountry = config.locale.getCountry();

        if(QBook.DEBUG) {Log.d("FirstPage", "User locale setting found as:" + QBook.localeCountry);}

        // An empty stored code starts the IP lookup. Its result arrives after onCreate has
        // returned, so the rest of this method still sees the empty string.
        QBook.ipCountryCode = preferences.getString("mUserCountryCode", "");
        if(QBook.ipCountryCode.equals(""))
        {
            try
            {
                CountryLookupTask cTask = new CountryLookupTask();
                cTask.execute("http://ip-api.com/json");
            } catch(Exception e)
            {
                if(QBook.DEBUG) {e.printStackTrace();}
            }
        }
        else
        {
            if(QBook.DEBUG) {Log.d("FirstPage", "User Country Code loaded as:" + QBook.ipCountryCode);}

        }




        editor.putInt("mNumberOfRuns", runCount);
        if(QBook.DEBUG) {Log.i("FirstPage", "mNumberOfRuns:" + runCount);}



        // show returns at once, so onCreate continues and commits the run count before the user
        // answers the dialog.
        if(!eulaAgreed)
        {
            showEulaDialog();
        }


        editor.commit();

        QBook.userInfoAsked = preferences.getBoolean("mUserInfoAsked",false);
        QBook.userInfoSubmitted = preferences.getBoolean("mUserInfoSubmitted",false);

        if(QBook.DEBUG)
        {
            Log.i("FirstPage","mUserAge: " + QBook.userAge + "mUserInfoAsked: " + QBook.userInfoAsked +  "useinfo submitted" + QBook.userInfoSubmitted +
                    ",mUserCountryCodeUserIndicated" + QBook.userCountryCode + "mUserGender" + QBook.userGender);
        }



        // Uploads only when the user was asked for info and the server has not yet confirmed it.
        // The single & evaluates both booleans and gives the same result as && here.
        if(!QBook.userInfoSubmitted & QBook.userInfoAsked) {
            UserInfoSubmitTask uTask = new UserInfoSubmitTask();
            uTask.execute("https://stats.example/submit_ui");
        }

        if(QBook.DEBUG)
        {
            Log.i("FirstPage","mUserAge: " + QBook.userAge + "mUserInfoAsked: " + QBook.userInfoAsked +  "useinfo submitted" + QBook.userInfoSubmitted +
                    ",mUserCountryCodeUserIndicated" + QBook.userCountryCode + "mUserGender" + QBook.userGender);
        }



        Button logical          = (Button)findViewById(R.id.button_logical);
        Button numerical        = (Button)findViewById(R.id.button_numerical);
        Button spatial          = (Button)findViewById(R.id.button_spatial);
        Button memory           = (Button)findViewById(R.id.button_memory);
        Button paper_folding      = (Button)findViewById(R.id.paper_folding);
        Button cut_letters      = (Button)findViewById(R.id.cut_letters);
        Button mental_art      = (Button)findViewById(R.id.mental_art);



        // Each Intent is built once and reused by every click of its buttons below.
        final Intent gotoTestList = new Intent(this, ShowTestList.class);
        final Intent gotoMemoryTest = new Intent(this, MemoryTestList.class);
        final Intent gotoMentalArtList = new Intent(this, MentalArtTestList.class);

        final Intent genTestIntent = new Intent(this, GenTest2.class);

        logical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedCategory 0, 1 and 2 pair with the logical, numerical and spatial buttons,
                // and categoryTitle is set together with it.
                QBook.selectedCategory = 0;
                QBook.categoryTitle = getString(R.string.Logical_tests);
                startActivity(gotoTestList);
            }
        });

        numerical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QBook.selectedCategory = 1;
                QBook.categoryTitle = getString(R.string.Numerical_tests);
                startActivity(gotoTestList);
            }
        });

        spatial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QBook.categoryTitle = getString(R.string.Spatial_tests);
                QBook.selectedCategory = 2;
                startActivity(gotoTestList);
            }
        });

        memory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(gotoMemoryTest);
            }
        });

        paper_folding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // genTestIntent is shared with the cut letters button, so extras stay on it
                // between clicks. testTypeSubID 4 set here is still present if cut letters is
                // pressed afterwards.
                genTestIntent.putExtra("testTypeID", 1);
                genTestIntent.putExtra("testTypeSubID", 4);
                startActivity(genTestIntent);
            }
        });

        mental_art.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(gotoMentalArtList);
            }
        });
        // Cut letters gets a listener only in debug builds; in other builds the button is removed
        // from the layout.
        if(QBook.DEBUG)
        {
            cut_letters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    genTestIntent.putExtra("testTypeID", 0);
                    startActivity(genTestIntent);
                }
            });
        }
        else
        {
            cut_letters.setVisibility(View.GONE);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first_page, menu);
        return true;
    }

    /**
     * Back first starts the home screen, then still runs the default handling; other keys only get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if((keyCode == KeyEvent.KEYCODE_BACK))
        {
            Intent gotoHomeScreen = new Intent();
            gotoHomeScreen.setAction(Intent.ACTION_MAIN);
            gotoHomeScreen.addCategory(Intent.CATEGORY_HOME);
            startActivity(gotoHomeScreen);
            ret = super.onKeyDown(keyCode, event);
        }else
            ret = super.onKeyDown(keyCode, event);

        return ret;
    }

    /**
     * Only action_info is handled here and reported as handled; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.action_info) {
            Intent infoIntent = new Intent(this, info.class);
            startActivity(infoIntent);
        }else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }



    /**
     * Saves the user record and commits pending editor puts, such as a licence agreement made
     * after onCreate's commit.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        QBook.saveUserRecord(getApplicationContext());

        editor.commit();

    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
