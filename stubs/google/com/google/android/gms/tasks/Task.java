// Stand-in for Google Play services' Task. The stand-in location client answers at once, so a task
// is created already complete and successful; the app reads nothing more than its result.
package com.google.android.gms.tasks;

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
}
