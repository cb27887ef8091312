/*
 * Builds an asset.move request that renames an asset by id to a new name.
 */
package asset;

public class AssetMoveTask extends ServiceTask {
    private NamespaceRoute target;
    private long assetId;
    private String newName;

    public AssetMoveTask(NamespaceRoute target, long assetId, String newName) {
        this.target = target;
        this.assetId = assetId;
        this.newName = newName;
    }

    @Override
    protected Boolean parseResult(XmlNode node) { return true; }

    @Override
    protected void addArgs(ServiceArgs args) {
        args.put("id", assetId);
        args.put("name", newName);
    }

    @Override
    protected String getServiceName() { return "asset.move"; }
}
