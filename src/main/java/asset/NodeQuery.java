package asset;

/**
 * Describes a subscription: the type and path of the node and the condition it holds under.
 */
public class NodeQuery {
    private String type;
    private String path;
    private Condition condition;

    public NodeQuery(String type, String path, Condition condition) {
        this.type = type;
        this.path = path;
        this.condition = condition;
    }

    public String getType() { return type; }

    public String getPath() { return path; }

    public Condition getCondition() { return condition; }
}
