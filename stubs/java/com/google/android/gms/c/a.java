// Stand-in for Play services' task completion listener (obfuscated name com.google.android.gms.c.a):
// a(task) is told when the task has finished.
package com.google.android.gms.c;

public interface a<T> {
    void a(b<T> task);
}
