// Stand-in for the Facebook SDK's FacebookBroadcastReceiver: onReceive reads the intent's
// extras and calls onFailedAppCall when the extras hold the key "error", otherwise
// onSuccessfulAppCall. The app call id is the extras string under "call_id"; the action is the
// intent's action.
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookBroadcastReceiver extends BroadcastReceiver {
    private static final String KEY_CALL_ID = "call_id";
    private static final String KEY_ERROR = "error";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String appCallId = extras.getString(KEY_CALL_ID);
        String action = intent.getAction();
        if (extras.containsKey(KEY_ERROR)) {
            onFailedAppCall(appCallId, action, extras);
        } else {
            onSuccessfulAppCall(appCallId, action, extras);
        }
    }

    protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras) {
    }

    protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
    }
}
