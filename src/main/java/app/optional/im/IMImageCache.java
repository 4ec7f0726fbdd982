/*
 * Holds one process-wide map, shared across threads, from message uuid to image. A null key or
 * image is ignored, and entries are never removed.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Images of messages the service has not loaded (broadcast pages), by message uuid, in memory.
 */
public class IMImageCache {
    private static final Map<String, GMIMImage> images = new ConcurrentHashMap<>();

    public static void put(String uuid, GMIMImage image) {
        if (uuid != null && image != null) {
            images.put(uuid, image);
        }
    }

    public static GMIMImage get(String uuid) {
        return uuid == null ? null : images.get(uuid);
    }
}
