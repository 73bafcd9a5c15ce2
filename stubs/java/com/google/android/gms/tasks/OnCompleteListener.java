// Stand-in for Play services' OnCompleteListener: onComplete(task) is told when the task has
// finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
