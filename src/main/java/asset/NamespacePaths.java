package asset;

/**
 * Compares namespace paths written with or without leading and trailing slashes.
 */
public class NamespacePaths {

    public static String strip(String path) {
        String stripped = path == null ? "" : path;
        while (stripped.startsWith("/")) {
            stripped = stripped.substring(1);
        }
        while (stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }

    public static boolean isSamePath(String a, String b) {
        return strip(a).equals(strip(b));
    }

    /**
     * True when path lies below parent, not at it.
     */
    public static boolean isBelow(String path, String parent) {
        String stripped = strip(parent);
        return stripped.isEmpty() ? !strip(path).isEmpty() : strip(path).startsWith(stripped + "/");
    }
}
