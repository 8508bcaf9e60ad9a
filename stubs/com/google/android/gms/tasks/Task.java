/* Stand-in for Play services' Task (Play services can't be had here): an already finished task. */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final boolean successful;

    public Task(TResult result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Here the listener runs at once on the caller's thread, while Play services posts it to
        // the main thread.
        listener.onComplete(this);
        return this;
    }
}
