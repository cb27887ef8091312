/*
 * A namespace node with no parent that starts loading its descriptor right after construction and
 * updates its badges when the result arrives.
 */
package asset;

public class ResolvedNamespace extends AssetNamespace {
    public ResolvedNamespace(NamespaceDescriptor descriptor, boolean includeChildren, NamespaceVisitor callback) {
        super(null, descriptor, includeChildren, callback);
        ResolvedNamespaceCallback proxy = new ResolvedNamespaceCallback(this, callback);
        descriptor.load(proxy);
    }
}
