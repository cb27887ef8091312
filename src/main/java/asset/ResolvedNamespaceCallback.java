/*
 * Applies a loaded namespace result to a ResolvedNamespace. The access-control badge is set from
 * the result's access flag and the visibility badge from its restricted flag, with the visitor
 * passed along; a null result changes nothing.
 */
package asset;

import arc.mf.client.util.Fuzzy;

class ResolvedNamespaceCallback implements ResultCallback {
    final NamespaceVisitor callback;
    final ResolvedNamespace namespace;

    ResolvedNamespaceCallback(ResolvedNamespace namespace, NamespaceVisitor callback) {
        this.namespace = namespace;
        this.callback = callback;
    }

    public void onResolved(NamespaceResult result) {
        if (result != null) {
            namespace.applyAccessControl(result.hasAccessControl() ? Fuzzy.YES : Fuzzy.NO, callback);
            namespace.applyVisibility(result.isRestrictedVisibility(), callback);
        }
    }

    @Override
    public void onResult(Object result) { onResolved((NamespaceResult)result); }
}
