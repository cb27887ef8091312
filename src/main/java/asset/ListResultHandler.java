package asset;

import java.util.List;

/**
 * Receives the items of a list service.
 */
public interface ListResultHandler {
    void onResult(List results);
}
