package asset;

import java.util.Objects;

/**
 * Checks on strings.
 */
public class TextUtil {

    public static boolean hasValue(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        return hasValue(s);
    }

    /**
     * True when s holds more than white space.
     */
    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean equal(String a, String b) {
        return Objects.equals(a, b);
    }
}
