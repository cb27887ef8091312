package asset;

/**
 * A node of a hierarchy.
 */
public interface Node {
}
