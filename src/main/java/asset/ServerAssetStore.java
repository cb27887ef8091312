package asset;

import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import arc.mf.client.ServerClient;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Stores each import in the server: AssetSync decides whether it is created, set or skipped, and
 * the call it gives is sent with the callback's content. An empty folder becomes a namespace.
 */
public class ServerAssetStore implements AssetStore {
    private ServerConnection connection;
    private AssetOptions options;
    private AssetListener listener;

    public ServerAssetStore(ServerConnection connection, AssetOptions options, AssetListener listener) {
        this.connection = connection;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public boolean store(AssetSource construct, String path, ImportSpec spec, StoreCallback callback)
            throws TransientFailure, ServerClient.ExNotConnected, IOException {
        if (callback.getFile() != null && callback.getFile().isDirectory()) {
            ServiceCall create = NamespaceCreator.createNamespace(connection, options, path);
            if (create != null) {
                create.send(null, null);
            }
            return create != null;
        }
        ServiceCall call = AssetSync.syncAsset(connection, construct, options, path, spec, listener);
        if (call == null) {
            return false;
        }
        try {
            call.send(null, callback);
        } catch (ConnectException ex) {
            throw new TransientIOFailure(ex);
        }
        callback.stored();
        return true;
    }
}
