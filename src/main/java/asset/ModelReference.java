package asset;

import arc.mf.model.asset.model.AssetModel;

/**
 * Refers to an asset model by name.
 */
public class ModelReference {
    private String name;

    public ModelReference(String name) {
        this.name = name;
    }

    public ModelReference(AssetModel model) {
        this(model.getName());
    }

    public String getName() { return name; }
}
