package arc.mf.model.asset.model;

/**
 * An asset model, known by its name.
 */
public class AssetModel {
    private String name;

    public AssetModel(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
