/*
 * Converts one metadata element from an asset.get reply into a MetadataDefinition holding its
 * type, an optional scope, the description and instructions, and a requirement level.
 */
package asset;

import arc.mf.model.asset.document.MetadataDefinition;

class MetadataDefinitionParser implements ResponseParser {
    final AssetGetTask task;

    MetadataDefinitionParser(AssetGetTask task) { this.task = task; }

    public MetadataDefinition parseDefinition(XmlNode node) {
        String documentType = node.getString("@type");
        String source = node.getString("@source");
        String tag = node.getString("@tag");
        String namespace = node.getString("@ns");
        String requirement = node.getString("@requirement");
        String description = node.getString("description");
        String instructions = node.getString("instructions");
        XmlNode definition = node.getChild("definition");
        MetadataScope scope = null;
        // A scope is created when at least one of source, tag or ns is present. When all three are
        // missing, the definition gets a null scope.
        if (source != null || tag != null || namespace != null) {
            scope = new MetadataScope(source, tag, namespace);
        }
        MetadataDefinition result = new MetadataDefinition(scope, documentType, definition);
        result.setInstructions(instructions);
        result.setDescription(description);
        // The match ignores case, so Mandatory also counts. Any other value, including a missing
        // one, gives OPTIONAL.
        if ("mandatory".equalsIgnoreCase(requirement)) {
            result.setRequirement(MetadataDefinition.Requirement.MANDATORY);
        } else {
            result.setRequirement(MetadataDefinition.Requirement.OPTIONAL);
        }
        return result;
    }

    @Override
    public Object parse(Object node) { return parseDefinition((XmlNode)node); }
}
