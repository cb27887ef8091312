package asset;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An icon loaded from an image on the class path, shown at the given size.
 */
public class ResourceIconImage implements IconImage {
    private String path;
    private int width;
    private int height;

    public ResourceIconImage(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public Node createNode() {
        return new ImageView(new Image(ResourceIconImage.class.getResourceAsStream(path), width, height, true, true));
    }
}
