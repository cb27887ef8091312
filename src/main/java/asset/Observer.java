package asset;

/**
 * Watches an Observable.
 */
public interface Observer {
}
