package asset;

/**
 * Told what a sync did with an asset.
 */
public interface AssetListener {
    void onCreated();

    void onUpdated();

    void onSkipped();

    /**
     * The local content is empty; told in addition to the outcome.
     */
    void onEmpty();
}
