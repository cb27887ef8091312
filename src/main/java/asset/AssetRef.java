package asset;

/**
 * Refers to an asset by its id.
 */
public class AssetRef {
    private long id;

    public AssetRef(long id) {
        this.id = id;
    }

    public long getId() { return id; }
}
