/*
 * Wraps the server's namespace XML and reads each property from an attribute of that node at call
 * time rather than caching it. Boolean flags read false when their attribute is absent, and route
 * and model give null when theirs is missing.
 */
package asset;

import java.util.Collection;

/**
 * A namespace as the server describes it.
 */
public class NamespaceResult {
    private XmlNode xml;

    public NamespaceResult(XmlNode xml) {
        this.xml = xml;
    }

    /**
     * A namespace to be created at path.
     */
    public NamespaceResult(String path) {
        // The built node carries only a path, so every flag reads false and both route and model
        // are null.
        this(new XmlNode("namespace").setAttribute("path", path));
    }

    /**
     * True for the root path, however it is written.
     */
    public static boolean isEmpty(String path) {
        // For example, null, "" and "/" all count as root, but "//" does not.
        return path == null || path.isEmpty() || path.equals("/");
    }

    public String getPath() { return xml.getString("@path"); }

    public NamespaceRoute getRoute() {
        String route = xml.getString("@proute");
        return route == null ? null : new NamespaceRoute(route);
    }

    public ModelReference getModel() {
        String model = xml.getString("@model");
        return model == null ? null : new ModelReference(model);
    }

    public boolean isLeaf() { return xml.getBoolean("@leaf", false); }

    public boolean hasAccessControl() { return xml.getBoolean("@acl", false); }

    public boolean isRestrictedVisibility() { return xml.getBoolean("@restricted-visibility", false); }

    public boolean hasScheduledEvents() { return xml.getBoolean("@scheduled-events", false); }

    public long getVersion() { return xml.getLong("@id"); }

    public Collection getAppSettings() { return xml.getCollection("app-setting"); }

    public void addArgs(ServiceArgs args) {
        args.put("namespace", getPath());
    }
}
