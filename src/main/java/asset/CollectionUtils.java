package asset;

/**
 * CollectionUtil, under the name some callers use.
 */
public class CollectionUtils extends CollectionUtil {
}
