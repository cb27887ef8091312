package arc.file.matching;

import java.util.List;

/**
 * Metadata documents a construct gives the assets it imports.
 */
public class ConstructMetadata {
    private List metaNodes;
    private boolean merge;

    /**
     * @param metaNodes the metadata documents (XmlNode)
     * @param merge whether the documents are merged into the options metadata by their action
     *            attributes, rather than appended
     */
    public ConstructMetadata(List metaNodes, boolean merge) {
        this.metaNodes = metaNodes;
        this.merge = merge;
    }

    public List getMetaNodes() {
        return metaNodes;
    }

    public boolean isMerge() {
        return merge;
    }

    /**
     * The metadata of a construct cannot be built.
     */
    public static class ConstructMetadataException extends Exception {
        public ConstructMetadataException(String message) {
            super(message);
        }
    }
}
