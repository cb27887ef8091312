/*
 * Keeps one value per asset id in a static concurrent map shared by every caller in the process.
 * Put replaces an earlier value and invalidate drops it.
 */
package asset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the client holds of each asset, by id.
 */
public class AssetCache {
    private static Map entries = new ConcurrentHashMap();

    public static void put(AssetRef asset, Object value) {
        entries.put(asset.getId(), value);
    }

    public static Object get(AssetRef asset) {
        return entries.get(asset.getId());
    }

    public static void invalidate(AssetRef asset) {
        entries.remove(asset.getId());
    }
}
