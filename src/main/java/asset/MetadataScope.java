package asset;

/**
 * Where a metadata definition comes from: its source collection, tag and namespace.
 */
public class MetadataScope {
    private String collection;
    private String namespace;
    private String subspace;

    public MetadataScope(String collection, String namespace, String subspace) {
        this.collection = collection;
        this.namespace = namespace;
        this.subspace = subspace;
    }

    public String getCollection() { return collection; }

    public String getNamespace() { return namespace; }

    public String getSubspace() { return subspace; }
}
