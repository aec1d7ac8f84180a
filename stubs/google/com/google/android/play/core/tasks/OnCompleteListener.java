// Stand-in for Play Core's tasks OnCompleteListener: told when a task is complete.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
