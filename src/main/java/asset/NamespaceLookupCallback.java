/*
 * Finishes inserting a created namespace that had to be loaded first. It builds a child
 * AssetNamespace under the parent, copying the parent's includeChildren flag and visitor, and
 * reports it to the listener.
 */
package asset;

import arc.mf.client.util.Fuzzy;

class NamespaceLookupCallback implements ResultCallback {
    final NodeChangeListener callback;
    final AssetNamespace target;
    final AssetNamespace parent;

    NamespaceLookupCallback(AssetNamespace parent, NodeChangeListener callback, AssetNamespace target) {
        this.parent = parent;
        this.callback = callback;
        this.target = target;
    }

    public void onDescriptorLoaded(NamespaceResult result) {
        // A null result inserts nothing.
        if (result != null) {
            Namespace namespace = new Namespace(result);
            // The new child gets a negative fuzzy of YES and the loaded namespace's access flag.
            callback.onInserted(target, new AssetNamespace(parent, new NamespaceDescriptor(namespace), parent.includeChildren, Fuzzy.YES, namespace.getAccessControlFuzzy(), parent.callback), -1);
        }
    }

    @Override
    public void onResult(Object result) { onDescriptorLoaded((NamespaceResult)result); }
}
