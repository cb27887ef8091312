package asset;

/**
 * Cached result of a store name lookup.
 */
public class CacheEntry {

    private String store;
    private long timestamp;

    /**
     * Create a new cache entry. The timestamp is set to the current system timestamp
     * 
     * @param store Name of the store to cache
     */
    public CacheEntry(String store) {
        this.store = store;
        // Uses wall-clock time, so clock changes shift expiry.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Get the name of the store
     */
    public String getStore() {
        return this.store;
    }

    /**
     * Entries expire 10 seconds after creation.
     */
    public boolean isExpired() {
        // The comparison is strict: an entry exactly 10,000 ms old is still valid.
        if ((System.currentTimeMillis() - this.timestamp) > 1000 * 10) {
            return true;
        } else {
            return false;
        }
    }
}
