package asset;

/**
 * The colours of the icons, as web colour strings.
 */
public class Palette {
    public static final String ACCESS_CONTROL = "#d4a017";
    public static final String ICON = "#606060";
    public static final String ICON_ALT = "#9a9a9a";
    public static final String ICON_DARK = "#303030";
}
