package org.zenvovel.iqtests;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

/**
 * Only logs the outcome of Facebook app calls, keyed by postId, and takes no other action.
 */
public class iqtFacebookBroadcastReceiver extends FacebookBroadcastReceiver  {
	
	@Override
	protected void onFailedAppCall(String postId, String postType, Bundle postData) {
	    // Handle a failed call.
	    Log.d("HelloFacebook", "Photo uploaded by call " + postId + " failed.");
	}

	@Override
	protected void onSuccessfulAppCall(String postId, String postType, Bundle postData) {
	    // Handle a successful post.
	    Log.d("HelloFacebook", "Photo uploaded by call " + postId + " succeeded.");
	}
	
}
