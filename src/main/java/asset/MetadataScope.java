package asset;

/**
 * Where a metadata definition comes from: its source collection, tag and namespace.
 */
public class MetadataScope {
    private String source;
    private String tag;
    private String namespace;

    public MetadataScope(String source, String tag, String namespace) {
        this.source = source;
        this.tag = tag;
        this.namespace = namespace;
    }

    public String getSource() { return source; }

    public String getTag() { return tag; }

    public String getNamespace() { return namespace; }
}
