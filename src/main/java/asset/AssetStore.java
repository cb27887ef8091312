package asset;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.mf.client.util.CsumMismatchException;

import java.io.IOException;

/**
 * Where the file-system compiler sends what it imports.
 */
public interface AssetStore {
    /**
     * Stores the content the callback gives as the asset at path, and tells the callback once it
     * is stored.
     *
     * @return false when nothing was sent
     */
    boolean store(AssetSource construct, String path, ImportSpec spec, StoreCallback callback)
            throws TransientFailure, ServerClient.ExNotConnected, CsumMismatchException, IOException;
}
