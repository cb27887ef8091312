package asset;

/**
 * Joins and splits paths.
 */
public class PathUtil {

    public static String ensureSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s : s + suffix;
    }

    /**
     * Joins a and b with one separator between them; a missing a gives b.
     */
    public static String join(String a, String b, String separator) {
        if (!TextUtil.hasValue(a)) {
            return b;
        }
        if (!TextUtil.hasValue(b)) {
            return a;
        }
        if (a.endsWith(separator)) {
            a = a.substring(0, a.length() - separator.length());
        }
        if (b.startsWith(separator)) {
            b = b.substring(separator.length());
        }
        return a + separator + b;
    }

    /**
     * Splits at the last separator. For example "a/b/c" gives parent "a/b" and name "c", "/c"
     * gives "/" and "c", and "c" gives no parent.
     *
     * @param trimTrailing whether a trailing separator is dropped first
     */
    public static PathParts split(String path, char separator, boolean trimTrailing) {
        if (trimTrailing) {
            while (path.length() > 1 && path.charAt(path.length() - 1) == separator) {
                path = path.substring(0, path.length() - 1);
            }
        }
        int i = path.lastIndexOf(separator);
        if (i == -1) {
            return new PathParts(null, path);
        }
        return new PathParts(i == 0 ? path.substring(0, 1) : path.substring(0, i), path.substring(i + 1));
    }
}
