package asset;

/**
 * The name and description of a model, as the server lists it.
 */
public class ModelSummary {
    private String name;
    private String description;

    public ModelSummary(XmlNode node) {
        this.name = node.getString("@name");
        this.description = node.getString("description");
    }

    public String getName() { return name; }

    public String getDescription() { return description; }
}
