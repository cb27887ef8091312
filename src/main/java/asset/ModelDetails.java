package asset;

/**
 * The definition of a model, tied to a reference to that model.
 */
public class ModelDetails {
    private ModelReference model;
    private XmlNode definition;

    public ModelDetails(ModelReference model, XmlNode definition) {
        this.model = model;
        this.definition = definition;
    }

    public ModelReference getModel() { return model; }

    public XmlNode getDefinition() { return definition; }
}
