/*
 * Builds an asset.namespace.create call for a path under the options' namespace, or under the root
 * when the options or their namespace are null. Before the call is built, asset.namespace.exists
 * is asked about the same path, and null is returned when the namespace already exists.
 */
package asset;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;

import java.io.IOException;
import java.net.ConnectException;

public class NamespaceCreator {

    public static ServiceCall createNamespace(ServerConnection connection, AssetOptions assetOptions,
                                              String path) throws TransientFailure,
            ServerClient.ExNotConnected, IOException {
        String normalized = PathNormalizer.normalize(path);
        String namespacePath = null;
        if (assetOptions != null) {
            if (assetOptions.getNamespace() != null) {
                // The pieces are joined with "/", so namespace "/data" and a normalized "x/y" give
                // "/data/x/y".
                namespacePath = assetOptions.getNamespace() + "/" + normalized;
            } else {
                namespacePath = "/" + normalized;
            }
        } else {
            namespacePath = "/" + normalized;
        }
        RequestArgs args = new RequestArgs();
        // The all=true attribute goes with the namespace argument of the create call; the
        // existence check below builds its own arguments.
        args.add("namespace", new String[] {
                "all", "true"
        }, namespacePath);
        // Nothing to do if the namespace already exists
        if (namespaceExists(connection, namespacePath)) {
            return null;
        }
        return new ServiceCall(connection, "asset.namespace.create", args.build(), 0);
    }

    private static boolean namespaceExists(ServerConnection connection, String namespace)
            throws TransientFailure {
        try {
            RequestArgs args = new RequestArgs();
            args.add("namespace", namespace);
            XmlNode result = connection.call("asset.namespace.exists", args.build());
            // A response without an exists value counts as false, so creation is then requested.
            return result.getBoolean("exists", false);
        } catch (ConnectException ex) {
            // A ConnectException is rethrown as TransientFailure.
            throw new TransientFailure(ex);
        }
    }
}
