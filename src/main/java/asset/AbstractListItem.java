package asset;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * An item whose children come from a list service. Subclasses name the service, add its
 * arguments and parse each listed element; getTypes gives the paths of those elements in the
 * result.
 */
public abstract class AbstractListItem {
    private ServerConnection connection;

    protected abstract String[] getTypes();

    protected abstract void addArgs(RequestArgs args, long start, int size, boolean reverse);

    protected abstract String getServiceName();

    protected abstract Object parseItem(XmlNode xml);

    /**
     * Binds the item to the current connection the first time it is used, so its children always
     * come from the same server.
     */
    protected void ensureLoaded() {
        if (connection == null) {
            connection = ServerConnection.current();
        }
    }

    /**
     * Calls the list service and hands every listed item, in the server's order, to the handler.
     */
    @SneakyThrows
    protected void loadChildren(long start, long size, ListResultHandler handler) {
        ensureLoaded();
        RequestArgs args = connection.newArgs();
        addArgs(args, start, (int) size, false);
        XmlNode result = connection.call(getServiceName(), args.build());
        List items = new ArrayList();
        for (String type : getTypes()) {
            for (XmlNode xml : (List<XmlNode>) result.getChildren(type)) {
                items.add(parseItem(xml));
            }
        }
        handler.onResult(items);
    }
}
