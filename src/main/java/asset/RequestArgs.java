/*
 * Builds request XML in one buffer as calls arrive. startGroup writes an opening tag and pushes
 * its name on a stack, and endGroup pops that name to write the matching close. add wraps an
 * escaped value between the two, so groups nest and must close in reverse order. build returns
 * whatever has been appended so far.
 */
package asset;

import java.util.Collection;
import java.util.Stack;

/**
 * Builds the XML arguments of a service call, one element at a time.
 */
public class RequestArgs {
    private StringBuilder xml = new StringBuilder();
    /**
     * Names of groups still open, innermost on top; endGroup with nothing open throws
     * EmptyStackException.
     */
    private Stack open = new Stack();

    public void add(String name, Object value) {
        add(name, null, value);
    }

    /**
     * Adds an element with attributes given as name, value pairs.
     */
    public void add(String name, String[] attributes, Object value) {
        startGroup(name, attributes);
        // A null value is written as the text "null".
        xml.append(XmlNode.escape(String.valueOf(value)));
        endGroup();
    }

    public void setFlag(String name, boolean value) { add(name, value); }

    public void startGroup(String name) { startGroup(name, null); }

    public void startGroup(String name, String[] attributes) {
        xml.append('<').append(name);
        if (attributes != null) {
            // Reads name, value pairs, so a trailing unpaired name is skipped: {"id","7","x"}
            // gives only id="7". Names are not escaped.
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                xml.append(' ').append(attributes[i]).append("=\"").append(XmlNode.escape(attributes[i + 1])).append('"');
            }
        }
        xml.append('>');
        open.push(name);
    }

    public void endGroup() {
        xml.append("</").append(open.pop()).append('>');
    }

    public void addXml(XmlNode node) { xml.append(node); }

    public void addAll(Collection nodes) {
        for (XmlNode node : (Collection<XmlNode>) nodes) {
            addXml(node);
        }
    }

    public void put(String name, Object value) { add(name, value); }

    /**
     * Opens an element with these attributes; end() closes it.
     */
    public void put(String name, String[] attributes) { startGroup(name, attributes); }

    public void putBoolean(String name, boolean value) { setFlag(name, value); }

    public void putRaw(String rawXml) { xml.append(rawXml); }

    public void end() { endGroup(); }

    public String build() { return xml.toString(); }
}
