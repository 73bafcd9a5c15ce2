// Stand-in for Firebase Remote Config's info object (the app never names its type): a() gives
// the settings in use.
package com.google.firebase.a;

public class e {
    private final f settings;

    e(f settings) {
        this.settings = settings;
    }

    public f a() {
        return settings;
    }
}
