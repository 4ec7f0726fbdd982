/*
 * Receives a background task's result, cast to T, on the main looper.
 */
package app.optional.im;

/**
 * Receives a {@link BackgroundTask}'s result on the main thread.
 */
public interface TaskCallback<T> {
    void onResult(T result);
}
