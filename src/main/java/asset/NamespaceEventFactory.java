/*
 * Turns a namespace event element into a NamespaceEvent carrying the subject namespace with its
 * leaf and access flags, an optional child namespace, and the action.
 */
package asset;

import arc.mf.client.util.Fuzzy;
import arc.mf.model.asset.namespace.events.NamespaceEvent;

class NamespaceEventFactory implements EventParser {
    @Override
    public ServerEvent parse(String prefix, XmlNode node) {
        String ns = node.getString("object");
        // Missing flags default to false, which maps to Fuzzy.NO.
        boolean leaf = node.getBoolean("object/@leaf", false);
        boolean acl = node.getBoolean("object/@acl", false);
        String subns = node.getString("child");
        NamespaceEvent.Action action = null;
        try {
            // The action text is upper-cased before lookup, so create matches CREATE. An unknown
            // name leaves action null and the event is dropped.
            action = NamespaceEvent.Action.valueOf(node.getString("action").toUpperCase());
        } catch (IllegalArgumentException ignore) { }
        if (action == null) {
            return null;
        }
        return new NamespaceEvent(node, 
                new Namespace(ns, leaf ? Fuzzy.YES : Fuzzy.NO, acl ? Fuzzy.YES : Fuzzy.NO),
                subns == null ? null : new Namespace(subns),
                action);
    }
}
