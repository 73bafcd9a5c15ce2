// Stand-in for FirebaseRemoteConfig. There is no server: fetch(long) gives a task that finishes
// unsuccessful, activateFetched() has nothing to apply, and the getters answer from the defaults
// read by setDefaults(int) from an XML resource of the
// form <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
// The Context for reading it is the current Application, got from ActivityThread by reflection.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final HashMap<String, String> values = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    // Reads key/value pairs from the given XML resource.
    public void setDefaults(int xmlResId) {
        Context context = currentApplication();
        if (context == null) {
            Log.w("RemoteConfigStub", "no application context, defaults not read");
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            values.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception ex) {
            Log.w("RemoteConfigStub", "could not read defaults: " + ex);
        } finally {
            parser.close();
        }
    }

    // There is no server, so the task finishes unsuccessful.
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(false);
    }

    // Nothing was fetched, so nothing changes.
    public void activateFetched() {
    }

    // Boolean value for a key; false when missing.
    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && value.equalsIgnoreCase("true");
    }

    // Long value for a key; 0 when missing or not a number.
    public long getLong(String key) {
        String value = values.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            return null;
        }
    }
}
