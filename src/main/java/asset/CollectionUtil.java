package asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and joins on lists.
 */
public class CollectionUtil {

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean hasItems(List list) {
        return !isEmpty(list);
    }

    public static Object first(List list) {
        return isEmpty(list) ? null : list.get(0);
    }

    /**
     * A new list holding a's items and then b's.
     */
    public static List concat(List a, List b) {
        List result = new ArrayList();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }
}
