// Stand-in for Firebase Remote Config's settings (obfuscated name com.google.firebase.a.f):
// a() says whether developer mode is on; built with the nested builder f.a.
package com.google.firebase.a;

public class f {
    private final boolean developerMode;

    f(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean a() {
        return developerMode;
    }

    // Stand-in for the settings builder: a(boolean) sets developer mode, a() builds.
    public static class a {
        private boolean developerMode;

        public a a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public f a() {
            return new f(developerMode);
        }
    }
}
