package asset;

/**
 * The route to the peer server that holds a namespace.
 */
public class NamespaceRoute {
    private String route;

    public NamespaceRoute(String route) {
        this.route = route;
    }

    @Override
    public String toString() { return route; }
}
