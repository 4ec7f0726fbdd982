/*
 * Pairs one shared worker thread with the main looper. Tasks run one at a time in the order they
 * were submitted, and each result is then posted back to the main thread.
 */
package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a background thread and hands its result to the callback on the main thread.
 */
public class TaskRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    public static <T> void run(BackgroundTask task, TaskCallback<T> callback) {
        executor.execute(() -> {
            Object result = task.doInBackground();
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult((T) result));
        });
    }
}
