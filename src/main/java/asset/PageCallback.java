package asset;

import java.util.List;

/**
 * Receives one page of children: the page asked for, the total count and the items.
 */
public interface PageCallback {
    void onPageLoaded(long start, long size, long count, List items);
}
