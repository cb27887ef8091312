/*
 * Parser that builds a ModelSummary from each reply node; the summary is made from the node alone.
 */
package asset;

import arc.mf.model.asset.model.AssetModel;

public class ModelSummaryParser implements ResponseParser {
    final AssetModel model;

    public ModelSummaryParser(AssetModel model) {
        this.model = model;
    }

    public ModelSummary parseSummary(XmlNode node) {
        return new ModelSummary(node);
    }

    @Override
    public Object parse(Object node) { return parseSummary((XmlNode)node); }
}
