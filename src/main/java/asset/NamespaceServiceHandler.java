/*
 * Handler registered under the asset.namespace.service name; it declares no members of its own.
 */
package asset;

class NamespaceServiceHandler implements ServiceHandler {
}
