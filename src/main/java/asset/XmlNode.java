/*
 * Holds an XML element as a small tree. parse reads text through the JDK DOM parser and copies
 * each element, its attributes and its joined text into XmlNode objects. Path queries walk the
 * children step by step, and getCollection adds attribute lookup, which the typed getters build
 * on. merge and normalize change the tree in place, and toString writes it back with the same
 * escaping.
 */
package asset;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML element: a name, attributes, a text value and child elements. Paths select by element
 * name and attribute, for example "a/b", "a/@x" or "@x".
 */
public class XmlNode {
    private String name;
    private Map attributes = new LinkedHashMap();
    private String value;
    /**
     * Child elements in document order, held as given, so nodes added or merged in are shared, not
     * copied.
     */
    private List children = new ArrayList();

    public XmlNode(String name) {
        this.name = name;
    }

    /**
     * Parses one XML element.
     */
    public static XmlNode parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The factory defaults apply, so the parser is not namespace aware and a prefixed tag
            // keeps its prefix in the name.
            return fromElement(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception ex) {
            // Any parser or configuration failure, including a malformed document, surfaces as
            // this unchecked exception with the cause kept.
            throw new IllegalArgumentException("Invalid XML: " + ex.getMessage(), ex);
        }
    }

    private static XmlNode fromElement(Element element) {
        XmlNode node = new XmlNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        // Child elements become child nodes recursively, text and CDATA are joined, and comments
        // or processing instructions are dropped. So "<a>x<b/>y</a>" gets the value "xy" and one
        // child b.
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Node child = nodes.item(i);
            if (child instanceof Element) {
                node.children.add(fromElement((Element) child));
            } else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        String trimmed = text.toString().trim();
        // Text made only of white space, as between child elements, becomes null, which toString
        // and getCollection treat as no text.
        node.value = trimmed.isEmpty() ? null : trimmed;
        return node;
    }

    public String name() { return name; }

    /**
     * The name a listed element stands for: its text value.
     */
    public String getName() { return value; }

    public String value() { return value; }

    public String attribute(String name) { return (String) attributes.get(name); }

    public XmlNode setAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public List getChildren() { return children; }

    public void add(XmlNode child) { children.add(child); }

    public void addAll(Collection nodes) {
        if (nodes != null) {
            children.addAll(nodes);
        }
    }

    public void remove(XmlNode child) { children.remove(child); }

    /**
     * The first direct child of that name, or null.
     */
    public XmlNode child(String name) {
        for (XmlNode child : (List<XmlNode>) children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public List childrenNamed(String name) {
        List result = new ArrayList();
        for (XmlNode child : (List<XmlNode>) children) {
            if (child.name.equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Every element the path selects; an attribute step selects nothing here.
     */
    public List getChildren(String path) {
        List nodes = new ArrayList();
        nodes.add(this);
        // Each step replaces the current set with the named children of every node in it, so "a/b"
        // collects every b under every a. An attribute step empties the set.
        for (String step : path.split("/")) {
            List next = new ArrayList();
            for (XmlNode node : (List<XmlNode>) nodes) {
                if (!step.startsWith("@")) {
                    next.addAll(node.childrenNamed(step));
                }
            }
            nodes = next;
        }
        return nodes;
    }

    public XmlNode getChild(String path) {
        List nodes = getChildren(path);
        return nodes.isEmpty() ? null : (XmlNode) nodes.get(0);
    }

    /**
     * The values the path selects: an element gives its text ("" when it has none), an attribute
     * its value.
     */
    public Collection getCollection(String path) {
        int at = path.lastIndexOf('@');
        List result = new ArrayList();
        if (at == -1) {
            for (XmlNode node : (List<XmlNode>) getChildren(path)) {
                // An element without text gives "" rather than null, so exists is true for an
                // empty element.
                result.add(node.value == null ? "" : node.value);
            }
        } else {
            // The element part ends one character before '@', dropping the '/'. For
            // "csum/@length", at is 5 and the owners are the children named "csum".
            List owners = at == 0 ? List.of(this) : getChildren(path.substring(0, at - 1));
            for (XmlNode node : (List<XmlNode>) owners) {
                String attr = node.attribute(path.substring(at + 1));
                if (attr != null) {
                    result.add(attr);
                }
            }
        }
        return result;
    }

    public String getString(String path) {
        Collection values = getCollection(path);
        return values.isEmpty() ? null : (String) values.iterator().next();
    }

    public String getValue(String path) { return getString(path); }

    public boolean exists(String path) { return getString(path) != null; }

    public boolean getBoolean(String path, boolean dflt) {
        Boolean value = getOptionalBoolean(path);
        return value == null ? dflt : value;
    }

    public Boolean getOptionalBoolean(String path) {
        String value = getString(path);
        // Boolean.valueOf gives true only for "true" in any case; every other text, "" included,
        // gives false.
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Zero when the path selects nothing.
     */
    public long getLong(String path) {
        String value = getString(path);
        // Text that is not a decimal long, including "" from an element without text, makes
        // parseLong throw NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * The action attribute of a metadata document: merge gives 1, add 2, replace 3, else 0.
     */
    public int getAction() {
        String action = attribute("action");
        if ("merge".equals(action)) {
            return 1;
        } else if ("add".equals(action)) {
            return 2;
        } else if ("replace".equals(action)) {
            return 3;
        }
        return 0;
    }

    /**
     * Takes the other node's attributes and text, merges each child into the first child of the
     * same name, and appends children this node lacks.
     */
    public void merge(XmlNode other) {
        // The other node's attributes overwrite same-named ones here, and its text replaces this
        // text only when it has some.
        attributes.putAll(other.attributes);
        if (other.value != null) {
            value = other.value;
        }
        // Only the first same-named child here is merged into, and a child appended earlier in
        // this loop can be matched again. Merging <m><x/><x/></m> into an empty <m> leaves one x.
        for (XmlNode otherChild : (List<XmlNode>) other.children) {
            XmlNode existing = child(otherChild.name);
            if (existing == null) {
                children.add(otherChild);
            } else {
                existing.merge(otherChild);
            }
        }
    }

    /**
     * Trims text values throughout, and drops those left empty.
     */
    public void normalize() {
        if (value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                value = null;
            }
        }
        for (XmlNode child : (List<XmlNode>) children) {
            child.normalize();
        }
    }

    public static String escape(String text) {
        // "&" is replaced first so the ampersands of the entities added after it are not escaped
        // again. Apostrophes stay, which suits attribute values written in double quotes here.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry attr : (Iterable<Map.Entry>) attributes.entrySet()) {
            xml.append(' ').append(attr.getKey()).append("=\"").append(escape((String) attr.getValue())).append('"');
        }
        if (value == null && children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        // Text is written before all children, so mixed content read as "<a>x<b/>y</a>" comes back
        // as "<a>xy<b/></a>".
        if (value != null) {
            xml.append(escape(value));
        }
        for (Object child : children) {
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }
}
