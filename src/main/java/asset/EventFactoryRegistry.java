/*
 * Maps event type names to parsers in a static concurrent map; registering a type again replaces
 * its parser.
 */
package asset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parser for each type of server event.
 */
public class EventFactoryRegistry {
    private static Map parsers = new ConcurrentHashMap();

    public static void register(String type, EventParser parser) {
        parsers.put(type, parser);
    }

    public static EventParser lookup(String type) {
        // A null type returns null without reaching the concurrent map, whose get would throw on a
        // null key.
        return type == null ? null : (EventParser) parsers.get(type);
    }
}
