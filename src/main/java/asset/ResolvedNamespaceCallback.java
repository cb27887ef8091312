package asset;

import arc.mf.client.util.Fuzzy;

class ResolvedNamespaceCallback implements ResultCallback {
    final NamespaceVisitor callback;
    final ResolvedNamespace namespace;

    ResolvedNamespaceCallback(ResolvedNamespace namespace, NamespaceVisitor callback) {
        this.namespace = namespace;
        this.callback = callback;
    }

    /**
     * Updates the access-control and visibility icons from the loaded result. Scheduled events
     * keep their constructed state, and a null result changes nothing.
     */
    public void onResolved(NamespaceResult namespace) {
        if (namespace != null) {
            this.namespace.applyAccessControl(namespace.hasAccessControl() ? Fuzzy.YES : Fuzzy.NO, callback);
            this.namespace.applyVisibility(namespace.isRestrictedVisibility(), callback);
        }
    }

    @Override
    public void onResult(Object result) { onResolved((NamespaceResult)result); }
}
