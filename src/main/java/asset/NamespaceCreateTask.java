/*
 * Creates a namespace through asset.namespace.create. The source writes its own request arguments,
 * and the result is a Namespace for the source's path.
 */
package asset;

public class NamespaceCreateTask extends ServiceTask {
    private NamespaceResult source;

    public NamespaceCreateTask(NamespaceResult source) {
        this.source = source;
    }

    @Override
    protected Namespace parseResult(XmlNode node) {
        return new Namespace(source.getPath());
    }

    @Override
    protected void addArgs(ServiceArgs args) {
        source.addArgs(args);
    }

    @Override
    protected String getServiceName() { return "asset.namespace.create"; }
}
