/*
 * Parses a conversation id string into its long short id, giving 0 for null, non-numeric or
 * out-of-range text.
 */
package app.optional.im;

/**
 * Conversions of bridge values.
 */
public class ConvertUtils {
    /**
     * The short id that a broadcast conversationId holds in decimal, 0 where it holds none.
     */
    public static long parseConversationId(String conversationId) {
        if (conversationId == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, and a sign is allowed, so
            // "-7" gives -7.
            return Long.parseLong(conversationId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
