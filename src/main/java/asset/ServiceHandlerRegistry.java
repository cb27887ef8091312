/*
 * Keeps one handler per service name in a concurrent map; registering a service again replaces its
 * handler.
 */
package asset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handler registered for each service.
 */
public class ServiceHandlerRegistry {
    private static Map handlers = new ConcurrentHashMap();

    public static void register(String service, ServiceHandler handler) {
        handlers.put(service, handler);
    }
}
