package arc.mf.model.asset.namespace.events;

import asset.Namespace;
import asset.ServerEvent;
import asset.XmlNode;

/**
 * A change to a namespace: the namespace the event is about, the child it names (for create,
 * destroy and rename) and what happened.
 */
public class NamespaceEvent extends ServerEvent {
    public enum Action {
        CREATE, DESTROY, MODIFY, RENAME, MEMBERS
    }

    private Namespace namespace;
    private Namespace child;
    private Action action;

    public NamespaceEvent(XmlNode xml, Namespace namespace, Namespace child, Action action) {
        super(xml);
        this.namespace = namespace;
        this.child = child;
        this.action = action;
    }

    public Namespace getNamespace() { return namespace; }

    public Namespace getChild() { return child; }

    public Action getAction() { return action; }
}
