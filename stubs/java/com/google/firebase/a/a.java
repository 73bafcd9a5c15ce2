// Stand-in for FirebaseRemoteConfig (obfuscated name com.google.firebase.a.a). There is no
// server: a(long) fetch gives a task that finishes unsuccessful, b() activate has nothing to
// apply, and the getters answer from the defaults read by a(int) from an XML resource of the
// form <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
// The Context for reading it is the current Application, got from ActivityThread by reflection.
package com.google.firebase.a;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.c.b;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class a {
    private static a instance;

    private final HashMap<String, String> values = new HashMap<String, String>();
    private f settings = new f.a().a();

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public void a(f settings) {
        this.settings = settings;
    }

    public e c() {
        return new e(settings);
    }

    // setDefaults: reads key/value pairs from the given XML resource.
    public void a(int xmlResId) {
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

    // fetch: there is no server, so the task finishes unsuccessful.
    public b<Void> a(long cacheExpirationSeconds) {
        return new b<Void>(false);
    }

    // activate: nothing was fetched, so nothing changes.
    public void b() {
    }

    // Boolean value for a key; false when missing.
    public boolean a(String key) {
        String value = values.get(key);
        return value != null && value.equalsIgnoreCase("true");
    }

    // Long value for a key; 0 when missing or not a number.
    public long b(String key) {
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
