/*
 * Checks that namespace events from the server reach AssetNamespace nodes through subscriptions
 * made with query. Changes records every callback as a string with the node's path at that moment.
 * post sends an event and then polls, so listeners have already run when the assertions follow.
 * anEventDeliveredTwiceIsAppliedOnce instead parses an event and dispatches it directly, without
 * the server.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LiveUpdatesTest {
    static ServerConnection connection;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
        // Services are registered before the first poll so later events can be handled.
        NamespaceServiceRegistry.registerServices();
        // Drains whatever was pending before any test runs.
        connection.pollEvents();
    }

    /**
     * Paths are read when each callback fires, so a rename is logged under the new path.
     */
    static class Changes implements NodeChangeListener {
        List log = new ArrayList();

        @Override
        public void onInserted(AssetNamespace parent, AssetNamespace child, int index) {
            log.add("inserted " + child.getPath() + " in " + parent.getPath());
        }

        @Override
        public void onReplaced(AssetNamespace node, AssetNamespace replacement) {
            log.add("replaced " + node.getPath());
        }

        @Override
        public void onRefreshed(AssetNamespace node) {
            log.add("refreshed " + node.getPath());
        }

        @Override
        public void onUpdated(AssetNamespace node) {
            log.add("updated " + node.getPath());
        }
    }

    /**
     * Unlike ResolvedNamespace, this constructor does not contact the server, so it can name
     * namespaces that do not exist there, such as "gone" or "ren/a".
     */
    static AssetNamespace node(String path) {
        return new AssetNamespace(null, new NamespaceDescriptor(path), false, null);
    }

    static Changes follow(AssetNamespace node) {
        Changes changes = new Changes();
        // Condition.ALWAYS passes every event for the node to the listener.
        node.query(Condition.ALWAYS, changes);
        return changes;
    }

    static void post(String event) throws Exception {
        // The body is wrapped in an event of type namespace. The poll right after it delivers that
        // event before post returns.
        connection.call("event.post", "<event type=\"namespace\">" + event + "</event>");
        connection.pollEvents();
    }

    static List glyphs(AssetNamespace node) {
        List glyphs = new ArrayList();
        // Every attached node is expected to be a Text, and its string is collected in order.
        for (Object text : node.getAttachedNodes()) {
            glyphs.add(((Text) text).getText());
        }
        return glyphs;
    }

    @Test
    void serverChangesReachTheSubscribedNode() throws Exception {
        // "live" must exist first, because ResolvedNamespace looks it up on the server when built.
        new NamespaceCreateTask(new NamespaceResult("live")).execute();
        Changes changes = follow(new ResolvedNamespace(new NamespaceDescriptor("live"), false, null));
        new NamespaceCreateTask(new NamespaceResult("live/kid")).execute();
        // Polling here delivers the insert for kid before the asset and destroy changes below.
        connection.pollEvents();
        connection.call("asset.create", "<namespace>live</namespace><name>member</name>");
        new NamespaceDestroyTask(new Namespace("live/kid")).execute();
        // The asset creation and the destroy arrive together as two events in this one poll.
        assertEquals(2, connection.pollEvents());
        assertEquals(List.of("inserted live/kid in live", "refreshed live", "replaced live", "refreshed live"), changes.log);
    }

    @Test
    void renameMovesTheNodeAndThoseBelowIt() throws Exception {
        // "ren/ab" shares the text "ren/a" but is not below it, so it must keep its path after the
        // rename.
        AssetNamespace renamed = node("ren/a");
        AssetNamespace below = node("ren/a/b");
        AssetNamespace beside = node("ren/ab");
        Changes changes = follow(renamed);
        below.query(Condition.ALWAYS, changes);
        beside.query(Condition.ALWAYS, changes);
        post("<object>ren/a</object><child>ren/x</child><action>rename</action>");
        assertEquals("ren/x", renamed.getPath());
        assertEquals("ren/x/b", below.getPath());
        assertEquals("ren/ab", beside.getPath());
        // Only the renamed node and the one below it are updated, each already under its new path.
        assertEquals(List.of("updated ren/x", "updated ren/x/b"), changes.log);
    }

    @Test
    void modifyRedrawsTheStatusIcons() throws Exception {
        // A modify event with acl true and both flags set should attach three glyphs.
        AssetNamespace node = new ResolvedNamespace(new NamespaceDescriptor("tree/plain"), false, null);
        Changes changes = follow(node);
        List heard = new ArrayList();
        node.addListener(heard::add);
        post("<object acl=\"true\">tree/plain</object><action>modify</action>"
                + "<restricted-visibility>true</restricted-visibility><scheduled-events>true</scheduled-events>");
        // The glyphs come in the order acl, restricted visibility, scheduled events. They are the
        // same glyphs NamespaceTreeTest expects for tree/locked, tree/hidden and tree/timed.
        assertEquals(List.of("\uf023", "\uf070", "\uf017"), glyphs(node));
        assertEquals(3, heard.size());
        post("<object acl=\"false\">tree/plain</object><action>modify</action>");
        // A modify with acl false and no flags removes every glyph, leaving an empty list.
        assertEquals(List.of(), glyphs(node));
        // Each of the two modify events gives one update callback.
        assertEquals(List.of("updated tree/plain", "updated tree/plain"), changes.log);
    }

    @Test
    void createOfAVanishedNamespaceInsertsNothing() throws Exception {
        // "gone" does not exist on the server, so the create event inserts no child, while the
        // members event still refreshes.
        Changes changes = follow(node("gone"));
        post("<object>gone</object><child>gone/never</child><action>create</action>");
        post("<object>gone</object><action>members</action>");
        assertEquals(List.of("refreshed gone"), changes.log);
    }

    @Test
    void neverConditionAndReleasedSubscriptionsHearNothing() throws Exception {
        // Three subscriptions on one node: one with NEVER, one released before the event, and one
        // kept.
        AssetNamespace node = node("quiet");
        Changes never = new Changes();
        node.query(Condition.NEVER, never);
        Changes released = follow(node);
        node.release(released);
        Changes heard = follow(node);
        post("<object>quiet</object><action>members</action>");
        assertEquals(List.of("refreshed quiet"), heard.log);
        assertEquals(List.of(), never.log);
        assertEquals(List.of(), released.log);
    }

    @Test
    void anEventDeliveredTwiceIsAppliedOnce() {
        Changes changes = follow(node("twice"));
        // The event carries its own id and is parsed directly from XML rather than posted.
        XmlNode xml = XmlNode.parse("<event type=\"namespace\" id=\"999999\"><object>twice</object><child>twice/c</child>"
                + "<action>destroy</action></event>");
        ServerEvent event = EventFactoryRegistry.lookup("namespace").parse("namespace", xml);
        NodeQueries.dispatch(event);
        NodeQueries.dispatch(event);
        // The second dispatch of the same event adds nothing to the log.
        assertEquals(List.of("replaced twice", "refreshed twice"), changes.log);
    }
}
