// Stand-in for Play services' Task (obfuscated name com.google.android.gms.c.b): a task that is
// already finished. a() says whether it succeeded; a(activity, listener) tells the listener on
// the main looper.
package com.google.android.gms.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class b<T> {
    private final boolean successful;

    public b(boolean successful) {
        this.successful = successful;
    }

    public boolean a() {
        return successful;
    }

    public void a(Activity activity, final a<T> listener) {
        final b<T> task = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
