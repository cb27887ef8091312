/*
 * Asks asset.namespace.count for counts over one or more namespaces and returns the count and
 * acount values from the reply as NamespaceCounts.
 */
package asset;

import java.util.List;

public class NamespaceCountTask extends ServiceTask {
    private Namespace namespace;
    List namespaces;

    public NamespaceCountTask(List namespaces) { this.namespaces = namespaces; }

    @Override
    protected NamespaceCounts parseResult(XmlNode node) {
        return new NamespaceCounts(
                node.getLong("count"),
                node.getLong("acount"));
    }

    @Override
    protected void addArgs(ServiceArgs args) {
        // When the list is empty, the single namespace field is used if it is set. Otherwise one
        // namespace argument is added per list entry, repeating the key.
        if (CollectionUtils.isEmpty(namespaces)) {
            if (namespace != null) {
                args.put("namespace", namespace.getPath());
            }
        } else {
            for (Namespace ns : (List<Namespace>) namespaces) {
                args.put("namespace", ns.getPath());
            }
        }
        // acount is always requested, so the reply carries the second value that parseResult
        // reads.
        args.putBoolean("acount", true);
    }

    @Override
    protected String getServiceName() { return "asset.namespace.count"; }
}
