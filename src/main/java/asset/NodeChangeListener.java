package asset;

/**
 * Told how a subscribed node changes as server events arrive.
 */
public interface NodeChangeListener {
    void onInserted(AssetNamespace parent, AssetNamespace child, int index);

    void onReplaced(AssetNamespace node, AssetNamespace replacement);

    void onRefreshed(AssetNamespace node);

    void onUpdated(AssetNamespace node);
}
