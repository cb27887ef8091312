package asset;

import arc.mf.client.util.Fuzzy;

/**
 * A node of a browsable tree.
 */
public interface TreeNode {
    String getTypeName();

    String getName();

    String getPath();

    IconImage getIcon();

    IconImage getOpenIcon();

    Object getDescriptorObject();

    NamespaceKey getKey();

    /**
     * Whether the node may have children: the negative of its leaf state.
     */
    Fuzzy getNegativeFuzzy();
}
