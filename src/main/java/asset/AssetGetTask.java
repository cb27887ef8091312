/*
 * Requests one asset from the asset.get service in template form and turns the metadata elements
 * of the reply into metadata definitions.
 */
package asset;

import java.util.List;

public class AssetGetTask extends ServiceTask {
    private AssetRef asset;

    public AssetGetTask(AssetRef asset) { this.asset = asset; }

    @Override
    protected List parseResult(XmlNode node) {
        // Only children at asset/meta/metadata are parsed, each by a MetadataDefinitionParser
        // bound to this task.
        return XmlLists.parseAll(node.getChildren("asset/meta/metadata"), new MetadataDefinitionParser(this));
    }

    @Override
    protected void addArgs(ServiceArgs args) {
        args.put("id", getAssetId());
        args.put("format", "template");
    }

    @Override
    protected String getServiceName() { return "asset.get"; }

    protected long getAssetId() { return asset.getId(); }
}
