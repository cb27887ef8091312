package asset;

/**
 * An item whose children are loaded a page at a time.
 */
public interface PagedItem {
    void loadPage(long start, long size, PageCallback callback);
}
