package asset;

import javafx.scene.Node;

/**
 * An icon that can make a scene node showing it.
 */
public interface IconImage {
    Node createNode();
}
