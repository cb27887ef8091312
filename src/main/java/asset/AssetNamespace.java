/*
 * A tree node for one asset namespace, backed by a NamespaceDescriptor that holds its path, flags
 * and app settings. Children are fetched page by page from asset.namespace.list, parsed into
 * descriptors by parseDescriptor, and wrapped as child nodes by NamespacePageCallback. Up to three
 * badge nodes (access control, restricted visibility, scheduled events) are kept in attachedNodes
 * and are shown or hidden from the descriptor's flags, and registered NodeListeners are told when
 * a badge changes or a visitor is run. Server namespace events reach handleEvent, which rewrites
 * the descriptor or reports inserts, replacements, updates and refreshes to a NodeChangeListener.
 * lastEventId stops most actions from running twice for the same event id.
 */
package asset;

import arc.gui.jfx.widget.icon.FontAwesomeIcon;
import arc.mf.client.util.Fuzzy;
import arc.mf.model.asset.namespace.events.NamespaceEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.effect.DropShadow;

public class AssetNamespace extends AbstractListItem implements TreeNode, PagedItem, ListenableNode, EventSource {
    /**
     * getIcon and getOpenIcon pick between the folder icons according to whether the descriptor
     * has a model; the lock, eye-slash and clock icons back the badge nodes.
     */
    public static final IconImage FOLDER_OPEN_ICON = new ResourceIconImage("/resources/apps/finder/folder-open.gif", 20, 20);
    public static final IconImage FOLDER_ICON = new ResourceIconImage("/resources/apps/finder/folder.gif", 20, 20);
    public static final IconImage FOLDER_MODEL_OPEN_ICON = new ResourceIconImage("/resources/apps/finder/folder-model-open.gif", 20, 20);
    public static final IconImage FOLDER_MODEL_ICON = new ResourceIconImage("/resources/apps/finder/folder-model.gif", 20, 20);
    /**
     * Drawn in the access-control colour, with a one-pixel drop shadow in a darker shade of the
     * same colour.
     */
    public static final IconImage LOCKED_ICON = FontAwesomeIcon.Icon.LOCK.image(16, 16, Palette.ACCESS_CONTROL,
            new DropShadow(1.0, 1.0, 0.0, FxColors.toFx(Palette.ACCESS_CONTROL).darker()));
    public static final IconImage HIDDEN_ICON = FontAwesomeIcon.Icon.EYE_SLASH.image(16, 16, Palette.ICON, null);
    public static final IconImage SCHEDULED_ICON = FontAwesomeIcon.Icon.CLOCK_O.image(16, 16, Palette.ICON, null);
    public static final IconImage SCHEDULED_ICON_ALT = FontAwesomeIcon.Icon.CLOCK_O.image(16, 16, Palette.ICON_ALT, null);
    public static final IconImage SCHEDULED_ICON_DARK = FontAwesomeIcon.Icon.CLOCK_O.image(16, 16, Palette.ICON_DARK, null);

    private AssetNamespace parent;
    private NamespaceDescriptor descriptor;
    /**
     * Package-private so that NamespaceLookupCallback can copy it into children it builds.
     */
    boolean includeChildren;
    /**
     * Negation of the leaf flag; it is reset from the event's namespace on create and destroy
     * events.
     */
    private Fuzzy negativeFuzzy;
    /**
     * Id of the last server event acted on. It starts at 0, so the first event with any other id
     * is processed.
     */
    private long lastEventId;
    /**
     * Created on the first addNode call, so it stays null until a badge is shown, and
     * getAttachedNodes can return null.
     */
    private List attachedNodes;
    /**
     * Created on the first addListener call; while it is null, notifyListeners does nothing.
     */
    private List listeners;
    /**
     * Each badge field holds the node currently in attachedNodes for that badge, or null when the
     * badge is hidden. The show and hide methods use null to mean the badge is not shown.
     */
    private Node accessControlNode;
    private Node visibilityNode;
    private Node scheduledEventsNode;

    /**
     * Package-private; it is passed to every child built here and run after each badge update.
     */
    NamespaceVisitor callback;

    /**
     * Derives negativeFuzzy by negating the descriptor's leaf flag. For example, a leaf descriptor
     * (YES) gives NO.
     */
    public AssetNamespace(AssetNamespace parent, NamespaceDescriptor descriptor, boolean includeChildren, NamespaceVisitor callback) {
        this(parent, descriptor, includeChildren, descriptor.getLeafFuzzy().negative(), descriptor.getAccessControlFuzzy(), callback);
    }

    public AssetNamespace(AssetNamespace parent, NamespaceDescriptor descriptor, boolean includeChildren, Fuzzy negativeFuzzy, Fuzzy accessControlFuzzy, NamespaceVisitor callback) {
        this.parent = parent;
        this.descriptor = descriptor;
        this.includeChildren = includeChildren;
        this.negativeFuzzy = negativeFuzzy;
        lastEventId = 0;
        listeners = null;
        this.callback = callback;

        // Badges are applied only after every field is set, because each step may hand this node
        // to the visitor. A non-null visitor therefore sees the node three times during
        // construction. No listeners exist yet, so nothing is notified here.
        applyAccessControl(descriptor, callback);
        applyVisibility(descriptor, callback);
        applyScheduledEvents(descriptor, callback);
    }

    public AssetNamespace getParent() { return parent; }

    protected void applyAccessControl(NamespaceDescriptor descriptor, NamespaceVisitor callback) {
        applyAccessControl(descriptor.getAccessControlFuzzy(), callback);
    }
    
    /**
     * Shows the lock badge when fuzzy.yes() is true and hides it otherwise. Listeners are notified
     * once if the badge changed or a visitor was given, because running a visitor always counts as
     * an update.
     */
    protected void applyAccessControl(Fuzzy fuzzy, NamespaceVisitor callback) {
        boolean updated = false;
        if (fuzzy.yes()) {
            updated = showAccessControl();
        } else {
            updated = hideAccessControl();
        }
        if (callback != null) {
            callback.visit(this);
            updated = true;
        }
        if (updated) {
            notifyListeners();
        }
    }

    /**
     * Returns false when the badge is already present, so a repeated show adds no second node. It
     * returns true even when the registry has no icon and no node is added.
     */
    private boolean showAccessControl() {
        if (accessControlNode != null) {
            return false;
        }
        IconImage icon = IconRegistry.lookup(LOCKED_ICON);
        if (icon != null) {
            Node node = icon.createNode();
            Checks.requireNonNull(node, "Collection has access controls");
            // Added without notifying, so the calling apply method can notify once for the whole
            // change.
            addNode(node, false);
            accessControlNode = node;
        }
        return true;
    }

    /**
     * Returns false when no badge is shown, which keeps a hide that changes nothing from notifying
     * listeners.
     */
    private boolean hideAccessControl() {
        if (accessControlNode == null) {
            return false;
        }
        removeNode(accessControlNode, false);
        // Clearing the field lets a later show add a fresh node.
        accessControlNode = null;
        return true;
    }

    protected void applyVisibility(NamespaceDescriptor descriptor, NamespaceVisitor callback) {
        applyVisibility(descriptor.isRestrictedVisibility(), callback);
    }

    /**
     * Same pattern as access control, but driven by a plain boolean and using the eye-slash badge.
     */
    protected void applyVisibility(boolean restricted, NamespaceVisitor callback) {
        boolean updated = false;
        if (restricted) {
            updated = showVisibility();
        } else {
            updated = hideVisibility();
        }
        if (callback != null) {
            callback.visit(this);
            updated = true;
        }
        if (updated) {
            notifyListeners();
        }
    }

    private boolean showVisibility() {
        if (visibilityNode != null) {
            return false;
        }
        IconImage icon = IconRegistry.lookup(HIDDEN_ICON);
        if (icon != null) {
            Node node = icon.createNode();
            Checks.requireNonNull(node, "Collection has visibility restrictions");
            addNode(node, false);
            visibilityNode = node;
        }
        return true;
    }

    private boolean hideVisibility() {
        if (visibilityNode == null) {
            return false;
        }
        removeNode(visibilityNode, false);
        visibilityNode = null;
        return true;
    }

    protected void applyScheduledEvents(NamespaceDescriptor descriptor, NamespaceVisitor callback) {
        applyScheduledEvents(descriptor.hasScheduledEvents(), callback);
    }

    /**
     * Same pattern again, using the clock badge for namespaces with scheduled events.
     */
    protected void applyScheduledEvents(boolean scheduled, NamespaceVisitor callback) {
        boolean updated = false;
        if (scheduled) {
            updated = showScheduledEvents();
        } else {
            updated = hideScheduledEvents();
        }
        if (callback != null) {
            callback.visit(this);
            updated = true;
        }
        if (updated) {
            notifyListeners();
        }
    }

    private boolean showScheduledEvents() {
        if (scheduledEventsNode != null) {
            return false;
        }

        IconImage icon = IconRegistry.lookup(SCHEDULED_ICON);
        if (icon != null) {
            Node node = icon.createNode();
            Checks.requireNonNull(node, "Collection has scheduled events");
            addNode(node, false);
            scheduledEventsNode = node;
        }
        return true;
    }

    private boolean hideScheduledEvents() {
        if (scheduledEventsNode == null) {
            return false;
        }
        removeNode(scheduledEventsNode, false);
        scheduledEventsNode = null;
        return true;
    }

    public NamespaceDescriptor getDescriptor() { return descriptor; }

    @Override
    public Fuzzy getNegativeFuzzy() { return negativeFuzzy; }

    /**
     * Hash and equality depend only on the descriptor, so two nodes for the same namespace are
     * equal whatever their parent, badges or listeners. This matches equals.
     */
    @Override
    public int hashCode() { return Objects.hash(descriptor); }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AssetNamespace) {
            AssetNamespace other = (AssetNamespace) obj;
            return descriptor.equals(other.getDescriptor());
        } else {
            return false;
        }
    }

    @Override
    public void loadPage(long start, long size, PageCallback callback) {
        // The item is loaded before its children are requested. The proxy callback applies the
        // start and size window to the returned list and wraps each descriptor as a child.
        ensureLoaded();
        NamespacePageCallback proxy = new NamespacePageCallback(this, callback, start, size);
        loadChildren(start, size, proxy);
    }

    @Override
    public String getTypeName() { return "asset:namespace"; }

    @Override
    public IconImage getIcon() {
        if (getDescriptor().hasModel()) {
            return FOLDER_MODEL_ICON;
        } else {
            return FOLDER_ICON;
        }
    }

    @Override
    public IconImage getOpenIcon() {
        if (getDescriptor().hasModel()) {
            return FOLDER_MODEL_OPEN_ICON;
        } else {
            return FOLDER_OPEN_ICON;
        }
    }

    @Override
    public String getName() { return descriptor.getName(); }
    
    @Override
    public String getPath() { return descriptor.getPath(); }

    protected NamespaceDescriptor parseDescriptor(XmlNode xml) {
        String route = xml.getString("@proute");
        String model = xml.getString("@model");
        return new NamespaceDescriptor(route == null ? null : new NamespaceRoute(route),
            joinPath(descriptor.getPath(), xml.getName()),
            xml.getBoolean("@leaf", false) ? Fuzzy.YES : Fuzzy.NO,
            xml.getBoolean("@acl", false) ? Fuzzy.YES : Fuzzy.NO,
            model != null ? new ModelReference(model) : null,
            xml.getCollection("app-setting"),
            xml.getBoolean("@restricted-visibility", false),
            xml.getBoolean("@scheduled-events", false),
            xml.getLong("@id"));
    }

    @Override
    protected String[] getTypes() {
        return new String[] { "namespace/namespace" };
    }

    /**
     * App settings are always requested with the children. The sort argument is sent only when the
     * client setting ns-sort-direction is exactly Descending; otherwise no sort argument is added.
     */
    @Override
    protected void addArgs(RequestArgs args, long start, int size, boolean reverse) {
        args.put("namespace", descriptor.getPath());
        args.putBoolean("app-settings", true);
        ClientSettings settings = ClientSettings.getInstance();
        String direction = settings.getString("ns-sort-direction");
        if (direction != null && direction.equals("Descending")) {
            args.put("sort", "alpha-desc");
        }
    }

    @Override
    protected String getServiceName() { return "asset.namespace.list"; }

    /**
     * When NamespaceResult.isEmpty accepts the parent path, the bare name is returned, so children
     * of an empty root get c rather than /c. Otherwise a and b give a/b.
     */
    private static String joinPath(String path, String name) {
        if (NamespaceResult.isEmpty(path)) { return name; }
        else { return path + "/" + name; }
    }

    @Override
    public Object getDescriptorObject() { return descriptor; }

    @Override
    public Object query(Condition condition, NodeChangeListener listener) {
        return NodeQueries.query(getPath(), this, condition, listener);
    }

    /**
     * Only NodeChangeListener handles are passed to NodeQueries.release; other handles are
     * ignored.
     */
    @Override
    public void release(Object handle) {
        if (handle instanceof NodeChangeListener) {
            NodeQueries.release((NodeChangeListener)handle);
        }
    }

    /**
     * NamespacePageCallback passes this value to each child it creates.
     */
    public boolean includesChildren() { return false; }

    /**
     * Dispatches on the event's action. The event's namespace is the one the event concerns, and
     * getChild gives the created, destroyed or renamed target.
     */
    @Override
    public void handleEvent(ServerEvent event, NodeChangeListener listener) {
        NamespaceEvent nsEvent = ((NamespaceEvent)event);
        Namespace namespace = nsEvent.getNamespace();
        NamespaceEvent.Action action = nsEvent.getAction();
        long id = event.getId();
        Namespace newNs;
        if (action.equals(NamespaceEvent.Action.CREATE)) {
            // Create: negativeFuzzy is refreshed from the event namespace's leaf flag. A resolved
            // child is inserted at once; an unresolved one is loaded first, with the lookup
            // callback inserting it and the filter ignoring a not-found error.
            if (lastEventId != id) {
                negativeFuzzy = namespace.getLeafFuzzy().negative();
                lastEventId = id;
                NamespaceLookupCallback lookupCallback = new NamespaceLookupCallback(this, listener, this);
                newNs = nsEvent.getChild();
                if (newNs.isResolved()) {
                    // Children inserted here get a negative fuzzy of YES and the access flag of
                    // the new namespace.
                    listener.onInserted(this, new AssetNamespace(this, new NamespaceDescriptor(newNs), includeChildren, Fuzzy.YES, newNs.getAccessControlFuzzy(), callback), -1);
                } else {
                    newNs.load(lookupCallback, new NamespaceNotFoundFilter(this));
                }
            }
        } else if (action.equals(NamespaceEvent.Action.DESTROY)) {
            // Destroy: reports a replacement built from the destroyed child's descriptor, then
            // refreshes this node.
            if (lastEventId != id) {
                this.negativeFuzzy = namespace.getLeafFuzzy().negative();
                lastEventId = id;
                listener.onReplaced(this, new AssetNamespace(this, new NamespaceDescriptor(nsEvent.getChild()), includeChildren, callback));
                listener.onRefreshed(this);
            }
        } else if (action.equals(NamespaceEvent.Action.MODIFY)) {
            if (lastEventId != id) {
                // Modify acts only when the event is about this namespace itself; events about
                // other namespaces are left alone and their id is not recorded.
                if (namespace.equals(descriptor)) {
                    descriptor.invalidate();
                    lastEventId = id;
                    // Drops every badge and nulls the badge fields, so the apply calls below add
                    // them again from the new descriptor instead of treating them as already
                    // shown.
                    if (attachedNodes != null) {
                        attachedNodes.clear();
                        accessControlNode = null;
                        visibilityNode = null;
                        scheduledEventsNode = null;
                    }
                    XmlNode xml = nsEvent.getXml();
                    Collection appSettings = xml.getCollection("app-setting");
                    boolean restricted = false;
                    boolean scheduled = false;
                    // Any Throwable while reading the flags is swallowed and the flags not yet
                    // read stay false. If the first read fails, both flags stay false.
                    try {
                        restricted = xml.getBoolean("restricted-visibility", false);
                        scheduled = xml.getBoolean("scheduled-events", false);
                    } catch (Throwable ignore) {
                    }
                    // Built from the event's namespace with no model and a version of -1.
                    NamespaceDescriptor newDescriptor = new NamespaceDescriptor(nsEvent.getNamespace(), null, appSettings, restricted, scheduled);
                    descriptor = newDescriptor;
                    applyAccessControl(newDescriptor, callback);
                    applyVisibility(newDescriptor, callback);
                    applyScheduledEvents(newDescriptor, callback);
                    listener.onUpdated(this);
                }
            }
        } else if (action.equals(NamespaceEvent.Action.RENAME)) {
            // Rename has three cases. If this node was renamed, it takes the new route and path,
            // keeps its flags and settings, and drops its model. If it already has the new name,
            // only the id is recorded. Otherwise it is treated as a descendant.
            if (lastEventId != id) {
                newNs = nsEvent.getChild();
                if (namespace.equals(descriptor)) {
                    descriptor = new NamespaceDescriptor(newNs.getRoute(),
                            newNs.getPath(), descriptor.getLeafFuzzy(),
                            descriptor.getAccessControlFuzzy(), null,
                            descriptor.getAppSettings(),
                            descriptor.isRestrictedVisibility(),
                            descriptor.hasScheduledEvents(),
                            descriptor.getVersion());
                    lastEventId = id;
                } else if (descriptor.equals(newNs)) {
                    lastEventId = id;
                } else {
                    // a descendant of the renamed namespace: move its path under the new name
                    String parentPath = newNs.getPath();
                    if (!NamespacePaths.isSamePath(descriptor.getPath(), parentPath)) {
                        // delta is this path with the old ancestor's path removed from the front.
                        // For example, old a/b, new a/x and this a/b/c/d give delta /c/d and the
                        // new path a/x/c/d.
                        String delta = descriptor.getPath().substring(namespace.getPath().length());
                        descriptor = new NamespaceDescriptor(descriptor.getRoute(),
                                parentPath + delta, descriptor.getLeafFuzzy(),
                                descriptor.getAccessControlFuzzy(), null,
                                descriptor.getAppSettings(),
                                descriptor.isRestrictedVisibility(),
                                descriptor.hasScheduledEvents(),
                                descriptor.getVersion());
                        lastEventId = id;
                    }
                }
                // Runs for every rename event not yet seen, even when the descriptor was left
                // unchanged.
                listener.onUpdated(this);
            }
        } else if (action.equals(NamespaceEvent.Action.MEMBERS)) {
            // Membership changes skip the event-id check, so every such event causes a refresh.
            listener.onRefreshed(this);
        }
    }

    @Override
    public NodeQuery query(Condition condition) {
        return new NodeQuery("namespace", descriptor.getPath(), condition);
    }

    @Override
    public String toString() { return descriptor.getPath(); }

    /**
     * The list starts with room for one node. Every caller here passes notify as false.
     */
    private void addNode(Node node, boolean notify) {
        if (attachedNodes == null) {
            attachedNodes = new ArrayList(1);
        }
        attachedNodes.add(node);
        if (notify) {
            notifyListeners();
        }
    }
    
    /**
     * Does nothing before any node has been added, and notifies only when a node was actually
     * removed and notify is set.
     */
    private void removeNode(Node node, boolean notify) {
        if (attachedNodes == null) {
            return;
        }
        boolean removed = attachedNodes.remove(node);
        if (removed && notify) {
            notifyListeners();
        }
    }

    /**
     * Each registered listener gets onChanged(this) in the order it was added.
     */
    private void notifyListeners() {
        if (listeners != null) {
            for (NodeListener listener : (List<NodeListener>) listeners) {
                listener.onChanged(this);
            }
        }
    }

    @Override
    public List getAttachedNodes() { return attachedNodes; }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    @Override
    public void addListener(NodeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    @Override
    public NamespaceKey getKey() { return descriptor.getKey(); }

    /**
     * Each list item becomes a NamespaceDescriptor, which is the type NamespacePageCallback casts
     * the results to.
     */
    @Override
    protected Object parseItem(XmlNode xml) { return parseDescriptor(xml); }
}
