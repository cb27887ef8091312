/*
 * Parser that wraps each reply node in a ModelDetails, tied to a new reference to the model this
 * parser was built with.
 */
package asset;

import arc.mf.model.asset.model.AssetModel;

public class ModelDetailsParser implements ResponseParser {
    final AssetModel model;

    public ModelDetailsParser(AssetModel model) { this.model = model; }

    public ModelDetails parseDetails(XmlNode node) { return new ModelDetails(new ModelReference(model), node); }

    @Override
    public Object parse(Object node) { return parseDetails((XmlNode)node); }
}
