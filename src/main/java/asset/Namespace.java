package asset;

import arc.mf.client.util.Fuzzy;

import lombok.SneakyThrows;

/**
 * A namespace on the server, known by its path. One built from a server description is resolved;
 * load fetches that description.
 */
public class Namespace {
    private NamespaceRoute route;
    private String path;
    private Fuzzy leaf;
    private Fuzzy acl;
    private ModelReference model;
    private boolean restrictedVisibility;
    private boolean scheduledEvents;
    private long version;
    private NamespaceResult resolved;

    public Namespace(String path) {
        this(path, Fuzzy.NO, Fuzzy.NO);
    }

    public Namespace(String path, Fuzzy leaf, Fuzzy acl) {
        this(null, path, leaf, acl, null, false, false, -1);
    }

    public Namespace(NamespaceResult result) {
        this(result.getRoute(), result.getPath(), result.isLeaf() ? Fuzzy.YES : Fuzzy.NO,
                result.hasAccessControl() ? Fuzzy.YES : Fuzzy.NO, result.getModel(),
                result.isRestrictedVisibility(), result.hasScheduledEvents(), result.getVersion());
        resolved = result;
    }

    public Namespace(NamespaceRoute route, String path, Fuzzy leaf, Fuzzy acl, ModelReference model,
            boolean restrictedVisibility, boolean scheduledEvents, long version) {
        this.route = route;
        this.path = path;
        this.leaf = leaf;
        this.acl = acl;
        this.model = model;
        this.restrictedVisibility = restrictedVisibility;
        this.scheduledEvents = scheduledEvents;
        this.version = version;
    }

    public NamespaceRoute getRoute() { return route; }

    public String getPath() { return path; }

    /**
     * The last segment of the path; root is "/".
     */
    public String getName() {
        String stripped = NamespacePaths.strip(path);
        return stripped.isEmpty() ? "/" : stripped.substring(stripped.lastIndexOf('/') + 1);
    }

    public NamespaceKey getKey() { return new NamespaceKey(path); }

    public Fuzzy getLeafFuzzy() { return leaf; }

    public Fuzzy getAccessControlFuzzy() { return acl; }

    public boolean hasModel() { return model != null; }

    public boolean isRestrictedVisibility() { return restrictedVisibility; }

    public boolean hasScheduledEvents() { return scheduledEvents; }

    public long getVersion() { return version; }

    public boolean isResolved() { return resolved != null; }

    public Object getResolved() { return resolved; }

    /**
     * Forgets the loaded description, so the next load fetches it again.
     */
    public void invalidate() { resolved = null; }

    public void load(ResultCallback callback) {
        load(callback, null);
    }

    /**
     * Fetches the description from the server and hands it to the callback. A failure the filter
     * finds ignorable ends the load quietly; any other reaches the caller.
     */
    @SneakyThrows
    public void load(ResultCallback callback, ExceptionFilter filter) {
        RequestArgs args = new RequestArgs();
        args.add("namespace", path);
        NamespaceResult result;
        try {
            result = new NamespaceResult(ServerConnection.current().call("asset.namespace.describe", args.build()).getChild("namespace"));
        } catch (Throwable t) {
            if (filter != null && filter.isIgnorable("asset.namespace.describe", args.build(), t.getMessage(), 0, t)) {
                return;
            }
            throw t;
        }
        resolved = result;
        callback.onResult(result);
    }

    /**
     * Namespaces are equal when their paths name the same namespace.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Namespace && NamespacePaths.isSamePath(path, ((Namespace) obj).path);
    }

    @Override
    public int hashCode() { return NamespacePaths.strip(path).hashCode(); }
}
