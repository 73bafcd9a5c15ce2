/*
 * Shows the info screen. Tapping the contact text opens a chooser of email apps with a feedback
 * message already addressed and titled.
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class info extends Activity {

    private void sendEmail()
    {
    	String emailTo = "feedback@mail.example";
	    String emailSubject = "IQ and aptitude test practice, feedback.";
	    String emailMessage = "";
    
	    String mailto = "mailto:" + emailTo + 
	               "?subject=" + emailSubject +
	               "&body=" + emailMessage;

	// Only spaces are encoded, so the subject and body must not contain characters such as & or ?
	// that change the meaning of the URI.
	mailto = mailto.replace(" ", "%20");

	// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));

	startActivity(Intent.createChooser(emailIntent, "Contact Developer for bug report"));
    }	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		((TextView) findViewById(R.id.tvContact)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}		 
		 });
		
	}
}
