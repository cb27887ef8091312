/*
 * Keys a namespace node by path. Both equals and hashCode use the stripped path, so "/a/b/", "a/b"
 * and "/a/b" are equal and hash alike.
 */
package asset;

/**
 * Identifies a namespace node by its path.
 */
public class NamespaceKey {
    private String path;

    public NamespaceKey(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespaceKey && NamespacePaths.isSamePath(path, ((NamespaceKey) obj).path);
    }

    @Override
    public int hashCode() { return NamespacePaths.strip(path).hashCode(); }

    @Override
    public String toString() { return path; }
}
