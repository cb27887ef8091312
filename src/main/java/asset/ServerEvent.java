package asset;

/**
 * An event the server recorded, as XML with an id.
 */
public class ServerEvent {
    private XmlNode xml;

    public ServerEvent(XmlNode xml) {
        this.xml = xml;
    }

    public long getId() { return xml.getLong("@id"); }

    public XmlNode getXml() { return xml; }
}
