package asset;

/**
 * Checks on arrays.
 */
public class ArrayUtil {

    /**
     * The length, or 0 for null.
     */
    public static int length(Object[] array) {
        return array == null ? 0 : array.length;
    }
}
