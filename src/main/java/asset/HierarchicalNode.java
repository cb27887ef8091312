package asset;

/**
 * A node that can contain child nodes.
 */
public interface HierarchicalNode extends Node {
    /**
     * Look up a child node by name.
     * 
     * @param name the name of the child to find
     * @return the matching child
     */
    Node getChild(String name);
}
