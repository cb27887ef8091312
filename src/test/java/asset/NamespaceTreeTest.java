/*
 * Loads the server's namespace tree into AssetNamespace nodes page by page through the Page
 * callback. It checks names, total counts, paging past the end, sort order, status glyphs, icons
 * and how a missing namespace fails. The checks expect a "tree" namespace with children hidden,
 * locked, modelled, plain and timed, and a namespace "child" under plain.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import arc.mf.client.ServerClient;
import arc.mf.client.util.Fuzzy;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NamespaceTreeTest {

    @BeforeAll
    static void connect() throws Exception {
        StandIn.connect();
    }

    static class Page implements PageCallback {
        /**
         * Stays -1 and items stays null until onPageLoaded runs, which shows whether a page was
         * ever delivered.
         */
        long count = -1;
        List items;

        @Override
        public void onPageLoaded(long start, long size, long count, List items) {
            // count is the total number of children, not the page size: asking for 3 under tree
            // still gives 5.
            this.count = count;
            this.items = items;
        }

        AssetNamespace get(int i) { return (AssetNamespace) items.get(i); }

        List names() {
            List names = new ArrayList();
            for (AssetNamespace item : (List<AssetNamespace>) items) {
                names.add(item.getName());
            }
            return names;
        }
    }

    static Page page(AssetNamespace node, long start, long size) {
        Page page = new Page();
        // The fields are read right after loadPage returns, so this relies on the callback having
        // run by then.
        node.loadPage(start, size, page);
        return page;
    }

    static AssetNamespace tree() {
        Page top = page(new ResolvedNamespace(NamespaceDescriptor.ROOT, false, null), 0, 1000);
        // indexOf gives -1 when "tree" is absent, and get then throws.
        return (AssetNamespace) top.items.get(top.names().indexOf("tree"));
    }

    static String glyph(AssetNamespace node, int i) {
        return ((Text) node.getAttachedNodes().get(i)).getText();
    }

    @Test
    void rootAndFirstPageShowTheServersStatus() {
        List visited = new ArrayList();
        ResolvedNamespace root = new ResolvedNamespace(NamespaceDescriptor.ROOT, false, visited::add);
        // Three visits while the node is built, two when its description has loaded.
        assertEquals(5, visited.size());
        // With no status, no list is attached at all, so this is null rather than empty.
        assertNull(root.getAttachedNodes());
        AssetNamespace tree = (AssetNamespace) page(root, 0, 1000).items.stream()
                .filter(n -> ((AssetNamespace) n).getName().equals("tree")).findFirst().get();
        assertEquals("tree", tree.getPath());
        // tree reports YES here, while tree/plain/child reports NO below.
        assertEquals(Fuzzy.YES, tree.getNegativeFuzzy());

        Page first = page(tree, 0, 3);
        // Five children in total, of which the first three are in this page.
        assertEquals(5, first.count);
        assertEquals(List.of("hidden", "locked", "modelled"), first.names());
        AssetNamespace hidden = first.get(0);
        AssetNamespace locked = first.get(1);
        AssetNamespace modelled = first.get(2);
        assertEquals("tree/locked", locked.getPath());
        assertEquals("\uf070", glyph(hidden, 0));
        assertEquals(1, locked.getAttachedNodes().size());
        assertEquals("\uf023", glyph(locked, 0));
        assertNull(modelled.getAttachedNodes());
        // The icons are the shared constants themselves, checked with assertSame.
        assertSame(AssetNamespace.FOLDER_ICON, locked.getIcon());
        assertSame(AssetNamespace.FOLDER_OPEN_ICON, locked.getOpenIcon());
        assertSame(AssetNamespace.FOLDER_MODEL_ICON, modelled.getIcon());
        assertSame(AssetNamespace.FOLDER_MODEL_OPEN_ICON, modelled.getOpenIcon());
        assertEquals(List.of("colour=blue"), new ArrayList(modelled.getDescriptor().getAppSettings()));
        assertTrue(modelled.getDescriptor().getVersion() > 0);
        Image folder = ((ImageView) locked.getIcon().createNode()).getImage();
        assertFalse(folder.isError());
        // The folder icon image loads without error and is 20 pixels wide.
        assertEquals(20, folder.getWidth());
    }

    @Test
    void laterPagesAndTheSecondLevel() {
        // Starting at 3 with size 3 leaves only the last two children.
        Page second = page(tree(), 3, 3);
        assertEquals(List.of("plain", "timed"), second.names());
        assertEquals("\uf017", glyph(second.get(1), 0));
        // A start past the end gives an empty list, not null.
        assertEquals(List.of(), page(tree(), 6, 3).items);

        AssetNamespace plain = second.get(0);
        AssetNamespace child = page(plain, 0, 10).get(0);
        assertEquals("tree/plain/child", child.getPath());
        assertEquals(Fuzzy.NO, child.getNegativeFuzzy());
    }

    @Test
    void descendingSettingReversesTheOrder() {
        // The property is read when a page loads and is cleared in finally, so other tests see the
        // default ascending order.
        System.setProperty("ns-sort-direction", "Descending");
        try {
            assertEquals(List.of("timed", "plain", "modelled", "locked", "hidden"), page(tree(), 0, 10).names());
        } finally {
            System.clearProperty("ns-sort-direction");
        }
    }

    @Test
    void resolvedNamespaceTakesItsStatusFromTheServer() {
        // ResolvedNamespace gets its glyphs when it is built, without paging through a parent.
        ResolvedNamespace locked = new ResolvedNamespace(new NamespaceDescriptor("tree/locked"), false, null);
        assertEquals("\uf023", glyph(locked, 0));
        assertEquals("FontAwesome", ((Text) locked.getAttachedNodes().get(0)).getFont().getFamily());
        ResolvedNamespace hidden = new ResolvedNamespace(new NamespaceDescriptor("tree/hidden"), false, null);
        assertEquals("\uf070", glyph(hidden, 0));
    }

    @Test
    void missingNamespaceFailsToTheCaller() {
        // ResolvedNamespace contacts the server in its constructor and throws there. The plain
        // AssetNamespace fails only in loadPage.
        ServerClient.ExServerError error = assertThrows(ServerClient.ExServerError.class,
                () -> new ResolvedNamespace(new NamespaceDescriptor("tree/none"), false, null));
        assertEquals("arc.mf.modules.asset.Namespace$ExNotFound", error.getType());
        Page page = new Page();
        assertThrows(ServerClient.ExServerError.class,
                () -> new AssetNamespace(null, new NamespaceDescriptor("tree/none"), false, null).loadPage(0, 10, page));
        // On failure onPageLoaded is never called, so items stays null.
        assertNull(page.items);
    }
}
