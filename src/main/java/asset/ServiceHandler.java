package asset;

/**
 * Marks a handler registered for a service.
 */
public interface ServiceHandler {
}
