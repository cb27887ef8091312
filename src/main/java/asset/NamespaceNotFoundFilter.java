/*
 * Exception filter that marks only the server's namespace-not-found exception as ignorable,
 * matching it by class name; every other error is not ignorable.
 */
package asset;

import arc.mf.client.ServerClient;

class NamespaceNotFoundFilter implements ExceptionFilter {
    final AssetNamespace owner;

    NamespaceNotFoundFilter(AssetNamespace owner) {
        this.owner = owner;
    }

    @Override
    public boolean isIgnorable(String service, String node, String textValue, int depth, Throwable thrown) {
        return ServerClient.isException(thrown, "arc.mf.modules.asset.Namespace$ExNotFound");
    }
}
