package org.zenvovel.iqtests;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

/**
 * Only logs the outcome of Facebook app calls, keyed by appCallId, and takes no other action.
 */
public class iqtFacebookBroadcastReceiver extends FacebookBroadcastReceiver  {
	
	@Override
	protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
	    // Handle a failed call.
	    Log.d("HelloFacebook", "Photo uploaded by call " + appCallId + " failed.");
	}

	@Override
	protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras) {
	    // Handle a successful post.
	    Log.d("HelloFacebook", "Photo uploaded by call " + appCallId + " succeeded.");
	}
	
}
