/*
 * Describes one metadata document an asset takes. Scope, type and definition are fixed at
 * construction; description, instructions and requirement are set afterwards and stay null until
 * then.
 */
package arc.mf.model.asset.document;

import asset.MetadataScope;
import asset.XmlNode;

/**
 * A metadata document an asset takes: its type, scope and definition, and whether it is required.
 */
public class MetadataDefinition {
    public enum Requirement {
        MANDATORY, OPTIONAL
    }

    private MetadataScope scope;
    private String type;
    private XmlNode definition;
    private String description;
    private String instructions;
    private Requirement requirement;

    /**
     * Scope, type and definition are stored as given, with no null checks.
     */
    public MetadataDefinition(MetadataScope scope, String type, XmlNode definition) {
        this.scope = scope;
        this.type = type;
        this.definition = definition;
    }

    public MetadataScope getScope() { return scope; }

    public String getType() { return type; }

    public XmlNode getDefinition() { return definition; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getInstructions() { return instructions; }

    public void setInstructions(String instructions) { this.instructions = instructions; }

    /**
     * Null until setRequirement is called, so callers cannot assume MANDATORY or OPTIONAL.
     */
    public Requirement getRequirement() { return requirement; }

    public void setRequirement(Requirement requirement) { this.requirement = requirement; }
}
