/*
 * Collects the user's country, education, gender and age before a grade is shown. On create it
 * loads the test groups if they are missing, fills the three spinners from label arrays, and keeps
 * the matching code arrays and one preferences editor in fields. A click on the button copies the
 * selected codes and the age both into the static fields of QBook and into the "SETTINGS"
 * preferences, then starts ShowGrade with the same test number. Pausing saves the user record
 * through QBook and commits the editor again.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class uInfo extends AppCompatActivity {
    Spinner countrySpinner;
    Spinner eduSpinner;
    Spinner genderSpinner;
    EditText ageText;
    String[] countryCodes;
    String[] eduCodes;
    String[] genderCodes;
    final String tag = "uInfo";
    /**
     * Received from the launching intent and handed on unchanged to ShowGrade.
     */
    public int testNumber;
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_info);
        // The field is its own default, so an intent without this extra leaves it at 0 on a new
        // instance.
        testNumber = getIntent().getIntExtra("testNumber", testNumber);
        // Reload the test groups if they have not been loaded - uses app context
        if (QBook.testGroups == null) {
            AssetManager assets = getApplicationContext().getAssets();
            QBook.loadTestGroups(getApplicationContext(), assets);
            if (QBook.DEBUG)
                Log.d(tag, "TestGroup was null in ShowTestList, reloaded");
        }

        // populate the spinners
        countryCodes = getResources().getStringArray(R.array.country_code_array);
        // Each code array is indexed by the position selected in the spinner with the matching
        // label array, so it needs at least as many entries as that label array, in the same
        // order.
        eduCodes = getResources().getStringArray(R.array.edu_code_array);
        genderCodes = getResources().getStringArray((R.array.gender_code_array));

        // Get shared preferences
        settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // One editor is shared by the click handler and onPause for the whole life of the
        // activity.
        settingsEditor = settings.edit();

        countrySpinner = (Spinner) findViewById(R.id.spinner_country);
        eduSpinner = (Spinner) findViewById(R.id.spinner_edu);
        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);
        ageText = (EditText) findViewById(R.id.edit_text_age);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.country_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapterEdu = ArrayAdapter.createFromResource(this,
                R.array.edu_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapterGender = ArrayAdapter.createFromResource(this,
                R.array.gender_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterEdu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(adapter);
        eduSpinner.setAdapter(adapterEdu);
        genderSpinner.setAdapter(adapterGender);


        Button learnMoreButton = (Button) findViewById(R.id.button);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The stored values are the codes, not the displayed labels. An age that is empty
                // or not a number is stored as 0, the age FirstPage reads when none was given.
                QBook.userCountryCode = countryCodes[countrySpinner.getSelectedItemPosition()];
                QBook.userGender = genderCodes[genderSpinner.getSelectedItemPosition()];
                QBook.userEduCode = eduCodes[eduSpinner.getSelectedItemPosition()];
                int age = 0;
                try {
                    age = Integer.parseInt(ageText.getText().toString());
                } catch (NumberFormatException e) {
                }
                QBook.userAge = age;
                // The in-memory flag and the stored "mUserInfoAsked" key are set together so both
                // say the form was answered.
                QBook.userInfoAsked = true;
                settingsEditor.putBoolean("mUserInfoAsked", true);

                settingsEditor.putInt("mUserAge", age);
                settingsEditor.putString("mUserCountryCodeUserIndicated", countryCodes[countrySpinner.getSelectedItemPosition()]);
                settingsEditor.putString("mUserGender", genderCodes[genderSpinner.getSelectedItemPosition()]);
                settingsEditor.putString("mUserEduCode", eduCodes[eduSpinner.getSelectedItemPosition()]);

                // Writes the values synchronously before ShowGrade is started.
                settingsEditor.commit();

                Intent intent;

                intent = new Intent(uInfo.this, ShowGrade.class);
                intent.putExtra("testNumber", testNumber);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the application context, which outlives this activity.
        QBook.saveUserRecord(getApplicationContext());
        // Commits whatever edits are still pending on the shared editor when the activity leaves
        // the foreground.
        settingsEditor.commit();
    }
}
