package asset;

import java.util.Objects;

/**
 * Argument checks.
 */
public class Checks {

    /**
     * Throws NullPointerException with the message when value is null.
     */
    public static <T> T requireNonNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }
}
