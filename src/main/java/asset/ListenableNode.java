package asset;

import java.util.List;

/**
 * A node that shows attached status nodes and tells listeners when they change.
 */
public interface ListenableNode {
    List getAttachedNodes();

    void addListener(NodeListener listener);
}
