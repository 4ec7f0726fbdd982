/*
 * Sends debug and error lines through Timber under the bridge's shared tag; only logException
 * takes its tag from the caller.
 */
package app.optional.im;

import timber.log.Timber;

/**
 * The bridge's log lines, tagged with {@link IMBridgeModule#logTag}. They print only while a Timber
 * tree is planted (IIMService.setLogOpen).
 */
public class IMLog {
    public static void log(String message) {
        Timber.tag(IMBridgeModule.logTag).d(message);
    }

    public static void logError(String message) {
        Timber.tag(IMBridgeModule.logTag).e(message);
    }

    public static void logException(String tag, Exception e) {
        Timber.tag(tag).e(e);
    }
}
