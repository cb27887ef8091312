/*
 * When a result arrives, clears the loading flag on an optional listener, evicts the asset from
 * AssetCache if the result is non-null, and then lets the base class handle it.
 */
package asset;

public class AssetModelUpdateTask extends ModelTask {
    private AssetRef asset;
    private AssetEvent loadingListener;

    public AssetModelUpdateTask(AssetRef asset, AssetEvent loadingListener) {
        this.asset = asset;
        this.loadingListener = loadingListener;
    }

    @Override
    public void onResult(Object obj) {
        if (obj == null) {
            if (loadingListener != null) {
                loadingListener.setLoading(false);
            }
        } else {
            if (loadingListener != null) {
                loadingListener.setLoading(false);
            }
            AssetCache.invalidate(asset);
        }
        // The base handler runs last, after any cache eviction.
        super.onResult(obj);
    }
}
