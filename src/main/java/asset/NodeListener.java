package asset;

/**
 * Told when a node's attached status nodes change.
 */
public interface NodeListener {
    void onChanged(AssetNamespace node);
}
