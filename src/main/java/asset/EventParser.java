package asset;

/**
 * Turns the XML of a server event into an event, or null when it does not apply.
 */
public interface EventParser {
    ServerEvent parse(String type, XmlNode node);
}
