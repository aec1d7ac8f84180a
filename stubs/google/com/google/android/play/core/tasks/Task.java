// Stand-in for Play Core's Task. The stand-in update and review managers answer at once, so a task
// is created already complete and successful; each listener added to it is called on the main
// looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T resultado;

    private Task(T resultado) {
        this.resultado = resultado;
    }

    /** A task that has already succeeded with the given result. */
    public static <T> Task<T> completada(T resultado) {
        return new Task<>(resultado);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return resultado;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(resultado));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
