package asset;

/**
 * A change to an asset that listeners can follow, with whether it is still loading.
 */
public class AssetEvent {
    private boolean loading;

    public boolean isLoading() { return loading; }

    public void setLoading(boolean loading) { this.loading = loading; }
}
