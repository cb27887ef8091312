package asset;

/**
 * Called with each namespace node as its status is applied.
 */
public interface NamespaceVisitor {
    void visit(AssetNamespace namespace);
}
