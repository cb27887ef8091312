package arc.gui.jfx.widget.icon;

import asset.FxColors;
import asset.IconImage;

import javafx.scene.effect.Effect;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Icons drawn as glyphs of the FontAwesome icon font.
 */
public class FontAwesomeIcon {
    public static final String FONT_FAMILY = "FontAwesome";
    private static final String FONT_RESOURCE = "/META-INF/resources/webjars/font-awesome/4.7.0/fonts/fontawesome-webfont.ttf";
    private static boolean fontLoaded;

    /**
     * Loads the font from its package the first time a glyph is made.
     */
    private static synchronized void loadFont(int size) {
        if (!fontLoaded) {
            Font.loadFont(FontAwesomeIcon.class.getResourceAsStream(FONT_RESOURCE), size);
            fontLoaded = true;
        }
    }

    public enum Icon {
        LOCK('\uf023'), EYE_SLASH('\uf070'), CLOCK_O('\uf017');

        private final char glyph;

        Icon(char glyph) {
            this.glyph = glyph;
        }

        /**
         * An icon showing this glyph in the colour, sized to fit height, with the effect if any.
         */
        public IconImage image(int width, int height, String colour, Effect effect) {
            return () -> {
                loadFont(height);
                Text text = new Text(String.valueOf(glyph));
                text.setFont(Font.font(FONT_FAMILY, height));
                text.setWrappingWidth(width);
                text.setFill(FxColors.toFx(colour));
                text.setEffect(effect);
                return text;
            };
        }
    }
}
