package asset;

/**
 * A node that follows the server events about it.
 */
public interface EventSource {
    /**
     * Subscribes the listener to this node's events while the condition holds.
     *
     * @return the handle that release takes
     */
    Object query(Condition condition, NodeChangeListener listener);

    void release(Object handle);

    void handleEvent(ServerEvent event, NodeChangeListener listener);

    NodeQuery query(Condition condition);
}
