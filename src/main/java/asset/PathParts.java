package asset;

/**
 * A path split into its parent, null when it has none, and its last segment.
 */
public class PathParts {
    public final String parent;
    public final String name;

    public PathParts(String parent, String name) {
        this.parent = parent;
        this.name = name;
    }
}
