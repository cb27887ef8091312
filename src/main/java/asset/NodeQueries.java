package asset;

import arc.mf.model.asset.namespace.events.NamespaceEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The nodes subscribed to server events. An event goes to each subscribed node of its namespace
 * whose condition holds, and a rename also to the nodes below it.
 */
public class NodeQueries {
    private static List subscriptions = new CopyOnWriteArrayList();

    /**
     * @param path the node's path; events are matched against the node's path when they arrive,
     *            so a renamed node keeps its subscription
     * @return the listener, which is the handle release takes
     */
    public static Object query(String path, AssetNamespace node, Condition condition, NodeChangeListener listener) {
        subscriptions.add(new Subscription(node, condition, listener));
        return listener;
    }

    public static void release(NodeChangeListener listener) {
        subscriptions.removeIf(s -> ((Subscription) s).listener == listener);
    }

    public static void dispatch(ServerEvent event) {
        NamespaceEvent nsEvent = (NamespaceEvent) event;
        String path = nsEvent.getNamespace().getPath();
        boolean rename = nsEvent.getAction() == NamespaceEvent.Action.RENAME;
        for (Subscription s : (List<Subscription>) subscriptions) {
            String nodePath = s.node.getPath();
            if ((NamespacePaths.isSamePath(nodePath, path) || (rename && NamespacePaths.isBelow(nodePath, path)))
                    && s.condition.test()) {
                s.node.handleEvent(event, s.listener);
            }
        }
    }

    private static class Subscription {
        final AssetNamespace node;
        final Condition condition;
        final NodeChangeListener listener;

        Subscription(AssetNamespace node, Condition condition, NodeChangeListener listener) {
            this.node = node;
            this.condition = condition;
            this.listener = listener;
        }
    }
}
