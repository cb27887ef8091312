package asset;

public class NamespaceExistsTask extends ServiceTask {
    private Namespace namespace;

    public NamespaceExistsTask(Namespace namespace) { this.namespace = namespace; }

    @Override
    protected Boolean parseResult(XmlNode node) { return node.getOptionalBoolean("exists"); }

    @Override
    protected void addArgs(ServiceArgs args) { args.put("namespace", namespace.getPath()); }

    @Override
    protected String getServiceName() { return "asset.namespace.exists"; }
}
