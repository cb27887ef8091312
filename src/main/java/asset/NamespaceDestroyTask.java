/*
 * Deletes a namespace by path through asset.namespace.destroy. A NamespaceResult is first wrapped
 * as a Namespace, and any reply that reaches parsing is reported as true.
 */
package asset;

public class NamespaceDestroyTask extends ServiceTask {
    private Namespace namespace;

    public NamespaceDestroyTask(NamespaceResult namespace) { this(new Namespace(namespace)); }

    public NamespaceDestroyTask(Namespace namespace) { this.namespace = namespace; }

    @Override
    protected Boolean parseResult(XmlNode node) { return true; }

    @Override
    protected void addArgs(ServiceArgs args) { args.put("namespace", namespace.getPath()); }

    @Override
    protected String getServiceName() { return "asset.namespace.destroy"; }
}
