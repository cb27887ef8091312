package asset;

/**
 * Gives the icon to show for an icon image. The library ships one icon set, so each image stands
 * for itself.
 */
public class IconRegistry {

    public static IconImage lookup(IconImage icon) {
        return icon;
    }
}
