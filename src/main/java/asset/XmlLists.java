/*
 * Applies the parser to each node in order and returns a new list of the results, one per node.
 */
package asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses lists of result nodes.
 */
public class XmlLists {

    public static List parseAll(List nodes, ResponseParser parser) {
        List result = new ArrayList();
        for (Object node : nodes) {
            result.add(parser.parse(node));
        }
        return result;
    }
}
