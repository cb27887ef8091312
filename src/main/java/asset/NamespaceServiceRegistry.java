/*
 * Registers the namespace event parser and the namespace service handler under their names, so
 * namespace events can be parsed.
 */
package asset;

public class NamespaceServiceRegistry {
    public static void registerServices() {
        EventFactoryRegistry.register("namespace", new NamespaceEventFactory());
        ServiceHandlerRegistry.register("asset.namespace.service", new NamespaceServiceHandler());
    }
}
