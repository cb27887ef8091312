/*
 * Builds an asset.create call for a collection asset at a path under the options' path, or under
 * the root when the options or their path are null. It returns null when asset.exists reports an
 * asset at that path. The path is split: its name part becomes the asset name and its parent part
 * becomes the pid, which is created if missing.
 */
package asset;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;

import java.io.IOException;
import java.net.ConnectException;

public class UniqueAssetCreator {

    public static ServiceCall createUnique(ServerConnection connection, AssetOptions assetOptions,
                                           String path) throws TransientFailure,
            ServerClient.ExNotConnected, IOException {
        String normalized = PathNormalizer.normalize(path);
        String namespacePath = null;
        if (assetOptions != null) {
            if (assetOptions.getPath() != null) {
                // The pieces are joined with "/", so path "/p" and a normalized "a/b" give
                // "/p/a/b", which is then split into parent and name.
                namespacePath = assetOptions.getPath() + "/" + normalized;
            } else {
                namespacePath = "/" + normalized;
            }
        } else {
            namespacePath = "/" + normalized;
        }
        PathParts parts = PathUtil.split(namespacePath, '/', true);
        String parent = parts.parent;
        String name = parts.name;
        if (assetExists(connection, namespacePath)) {
            return null;
        }
        RequestArgs args = new RequestArgs();
        args.add("name", name);
        // Marks the new asset as a collection, with the unique-name-index attribute set to true.
        args.add("collection", new String[] {
                "unique-name-index", "true"
        }, "true");
        // The parent is addressed by path with create=true, so a missing parent is made along with
        // the asset.
        args.add("pid", new String[] {
                "create", "true"
        }, "path=" + parent);
        return new ServiceCall(connection, "asset.create", args.build(), 0);
    }

    private static boolean assetExists(ServerConnection connection, String path)
            throws TransientFailure {
        try {
            RequestArgs args = new RequestArgs();
            args.add("id", "path=" + path);
            XmlNode result = connection.call("asset.exists", args.build());
            // A response without an exists value counts as false, so creation goes ahead; a
            // ConnectException is rethrown as TransientFailure.
            return result.getBoolean("exists", false);
        } catch (ConnectException ex) {
            throw new TransientFailure(ex);
        }
    }
}
