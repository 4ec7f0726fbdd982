/*
 * A unit of work whose return value TaskRunner passes, on the main thread, to a TaskCallback.
 */
package app.optional.im;

/**
 * Work that {@link TaskRunner} runs off the main thread.
 */
public interface BackgroundTask {
    Object doInBackground();
}
