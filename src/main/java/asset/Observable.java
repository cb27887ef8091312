package asset;

/**
 * Contract for adding and removing Observer instances and for asking whether any are registered.
 */
public interface Observable {
    boolean hasObservers();
    void addObserver(Observer observer);
    void removeObserver(Observer observer);
}
