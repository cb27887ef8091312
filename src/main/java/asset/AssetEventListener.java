/*
 * Callback for asset events; implementers handle each AssetEvent passed to onEvent.
 */
package asset;

public interface AssetEventListener {
    void onEvent(AssetEvent evt);
}
