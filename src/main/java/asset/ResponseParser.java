package asset;

/**
 * Turns one node of a service result into an object.
 */
public interface ResponseParser {
    Object parse(Object node);
}
