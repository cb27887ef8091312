/*
 * A Namespace that also carries app settings. Its constructors copy a namespace's route, path,
 * leaf flag and access flag and fill the remaining fields with defaults. When no settings were
 * stored and the namespace is resolved, getAppSettings reads them from the resolved result.
 */
package asset;

import arc.mf.client.util.Fuzzy;

import java.util.Collection;

public class NamespaceDescriptor extends Namespace {
    /**
     * Descriptor for the root path /.
     */
    public static final NamespaceDescriptor ROOT = new NamespaceDescriptor("/");
    private Collection appSettings;

    public NamespaceDescriptor(Namespace namespace) {
        // Keeps the namespace's version and stores no app settings, so getAppSettings falls back
        // to the resolved result.
        this(namespace, null, namespace.getVersion());
    }

    public NamespaceDescriptor(String namespace) { super(namespace); }
    
    /**
     * Uses no model, and sets both restricted visibility and scheduled events to false.
     */
    public NamespaceDescriptor(Namespace namespace, Collection appSettings, long version) {
        this(namespace.getRoute(), namespace.getPath(), namespace.getLeafFuzzy(),
                namespace.getAccessControlFuzzy(), null, appSettings, false, false, version);
    }
    
    public NamespaceDescriptor(Namespace namespace, ModelReference model, Collection appSettings,
            boolean restrictedVisibility, boolean scheduledEvents) {
        // This form always uses a version of -1.
        this(namespace.getRoute(), namespace.getPath(), namespace.getLeafFuzzy(),
                namespace.getAccessControlFuzzy(), model, appSettings, restrictedVisibility,
                scheduledEvents, -1l);
    }

    public NamespaceDescriptor(NamespaceRoute route, String path, Fuzzy leaf, Fuzzy acl,
            ModelReference model, Collection appSettings,
            boolean restrictedVisibility, boolean scheduledEvents,
            long version) {
        super(route, path, leaf, acl, model, restrictedVisibility, scheduledEvents, version);
        this.appSettings = appSettings;
    }

    public Collection getAppSettings() {
        // Stored settings take priority. The result is null when nothing was stored and the
        // namespace is not resolved.
        if (appSettings == null && isResolved()) {
            return ((NamespaceResult)getResolved()).getAppSettings();
        } else {
            return appSettings;
        }
    }
}
