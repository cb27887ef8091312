package asset;

import javafx.scene.paint.Color;

/**
 * Turns palette colours into JavaFX colours.
 */
public class FxColors {

    public static Color toFx(String colour) {
        return Color.web(colour);
    }
}
