package app.optional.im;

/**
 * Bridge settings.
 */
public class IMSettings {
    /**
     * false: the bridge shows messages newest first, reversing the service's list and indexes.
     */
    public static boolean keepMessageOrder = false;
}
