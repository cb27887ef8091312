package asset;

/**
 * How many namespaces and assets lie below the counted namespaces.
 */
public class NamespaceCounts {
    private long namespaces;
    private long assets;

    public NamespaceCounts(long namespaces, long assets) {
        this.namespaces = namespaces;
        this.assets = assets;
    }

    public long getNamespaceCount() { return namespaces; }

    public long getAssetCount() { return assets; }
}
