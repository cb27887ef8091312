/*
 * Receives the full child list of a namespace, cuts out the requested page, and wraps each
 * descriptor as a child AssetNamespace before passing the page on.
 */
package asset;

import java.util.ArrayList;
import java.util.List;

class NamespacePageCallback implements ListResultHandler {
    final PageCallback callback;
    final long offset;
    final long limit;
    final AssetNamespace owner;

    NamespacePageCallback(AssetNamespace owner, PageCallback callback, long offset, long limit) {
        this.owner = owner;
        this.callback = callback;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public void onResult(List results) {
        if (results == null) {
            // A null list is reported as an empty page with a total of 0 and null items.
            callback.onPageLoaded(offset, limit, 0, null);
        } else {
            long count = results.size();
            // only slice when the requested page is not the whole result
            if (offset <= 0 && limit >= results.size()) {
            } else {
                results = results.subList((int)Math.min(offset, count), (int)Math.min(offset + limit, count));
            }
            List listItems = new ArrayList(results.size());
            for (NamespaceDescriptor descriptor : (List<NamespaceDescriptor>) results) {
                listItems.add(new AssetNamespace(owner, descriptor, owner.includesChildren(), owner.callback));
            }
            callback.onPageLoaded(offset, limit, count, listItems);
        }
    }
}
