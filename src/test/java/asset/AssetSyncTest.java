/*
 * Tests AssetSync against a server reached through StandIn.connect, using files written to a
 * temporary folder. Each sync builds the call for a path below a namespace and sends it with the
 * file as content when one is returned. The tests then read back checksums, listener outcomes,
 * metadata documents, cached store names and the failure on a refused connection.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import arc.exception.TransientFailure;
import arc.file.matching.ConstructMetadata;
import arc.mf.model.asset.document.MetadataDefinition;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetSyncTest {
    static ServerConnection connection;
    /**
     * Shared by every test; the metadata test sets metadata on it and clears it in finally so
     * other tests see none.
     */
    static AssetSource source = new AssetSource("files", null);

    @TempDir
    Path dir;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
    }

    static class Outcomes implements AssetListener {
        List log = new ArrayList();

        @Override
        public void onCreated() { log.add("created"); }

        @Override
        public void onUpdated() { log.add("updated"); }

        @Override
        public void onSkipped() { log.add("skipped"); }

        @Override
        public void onEmpty() { log.add("empty"); }
    }

    File file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    static ImportSpec spec(File file) {
        ImportSpec spec = new ImportSpec();
        spec.setPath(file.getAbsolutePath());
        spec.setSize(file.length());
        spec.setMimeType("text/plain");
        return spec;
    }

    static AssetOptions options(String namespace) {
        AssetOptions options = new AssetOptions();
        options.setNamespace(namespace);
        return options;
    }

    /**
     * Syncs the file as docs/name below the namespace and sends the call, if one is needed.
     */
    static void sync(File file, AssetOptions options, ImportSpec spec, AssetListener listener) throws Exception {
        ServiceCall call = AssetSync.syncAsset(connection, source, options, "docs/" + file.getName(), spec, listener);
        if (call != null) {
            call.send(null, new RequestContext(file));
        }
    }

    @Test
    void createsSkipsAndUpdates() throws Exception {
        Outcomes outcomes = new Outcomes();
        File file = file("a.txt", "hello");
        sync(file, options("sync"), spec(file), outcomes);
        XmlNode state = connection.call("asset.content.state", "<id>path=sync/docs/a.txt</id>");
        // The server's checksum is the CRC-32 of the content in hex and its length the byte count,
        // so "hello" gives length 5.
        CRC32 crc = new CRC32();
        crc.update("hello".getBytes());
        assertEquals(Long.toHexString(crc.getValue()), state.getString("csum"));
        assertEquals(5, state.getLong("csum/@length"));

        // The second sync of unchanged content is skipped. "jello" has the same size as "hello"
        // yet is updated, so size alone does not decide.
        sync(file, options("sync"), spec(file), outcomes);
        Files.writeString(file.toPath(), "jello");
        sync(file, options("sync"), spec(file), outcomes);
        Files.writeString(file.toPath(), "hello again");
        sync(file, options("sync"), spec(file), outcomes);
        assertEquals(11, connection.call("asset.content.state", "<id>path=sync/docs/a.txt</id>").getLong("csum/@length"));

        // An empty file's first sync reports both empty and created, which is why the log holds
        // seven entries for six syncs.
        File empty = file("empty.txt", "");
        sync(empty, options("sync"), spec(empty), outcomes);
        sync(empty, options("sync"), spec(empty), outcomes);
        assertEquals(List.of("created", "skipped", "updated", "updated", "empty", "created", "skipped"), outcomes.log);

        // A child path names the asset in the file's own folder, for the update as for the create.
        AssetOptions child = options("sync");
        child.setChildPath("named.txt");
        sync(file, child, spec(file), outcomes);
        Files.writeString(file.toPath(), "changed");
        sync(file, child, spec(file), outcomes);
        assertEquals(7, connection.call("asset.content.state", "<id>path=sync/docs/named.txt</id>").getLong("csum/@length"));

        // No options at all: the defaults.
        File plain = file("no-options.txt", "plain");
        // With no options, a fresh file is created and then skipped; log entries 7 to 10 are the
        // two child-path syncs and these two.
        for (int i = 0; i < 2; i++) {
            ServiceCall call = AssetSync.syncAsset(connection, source, null, plain.getName(), spec(plain), outcomes);
            if (call != null) {
                call.send(null, new RequestContext(plain));
            }
        }
        assertEquals(List.of("created", "updated", "created", "skipped"), outcomes.log.subList(7, 11));
    }

    static List documents(String path) throws Exception {
        // Looks up the asset's numeric id by path, then reads its metadata documents through
        // AssetGetTask, each rendered as its type followed by its children.
        long id = Long.parseLong(connection.call("asset.get", "<id>path=" + path + "</id>").getString("asset/@id"));
        List documents = new ArrayList();
        for (MetadataDefinition definition : (List<MetadataDefinition>) new AssetGetTask(new AssetRef(id)).execute()) {
            documents.add(definition.getType() + definition.getDefinition().getChildren());
        }
        return documents;
    }

    @Test
    void mergesMetadataByAction() throws Exception {
        List specNodes = List.of(XmlNode.parse("<note action=\"merge\"><x>1</x></note>"),
                XmlNode.parse("<note action=\"merge\"><y>2</y></note>"),
                XmlNode.parse("<tag action=\"add\"><t>1</t></tag>"),
                XmlNode.parse("<kw action=\"replace\"><k>1</k></kw>"),
                XmlNode.parse("<kw action=\"replace\"><k>2</k></kw>"));
        XmlNode optionsMeta = XmlNode.parse("<meta><note action=\"merge\"><z>3</z></note><extra><e>1</e></extra>"
                + "<kw action=\"add\"><k>9</k></kw></meta>");
        File file = file("m.txt", "meta");

        ImportSpec spec = spec(file);
        // The spec's metadata is set on the shared source as well, so both carry the same
        // documents during the sync.
        spec.setMetadata(new ConstructMetadata(specNodes, true));
        source.setMetadata(spec.getMetadata());
        AssetOptions options = options("merge");
        options.setMeta(optionsMeta, false);
        try {
            sync(file, options, spec, null);
        } finally {
            source.setMetadata(null);
        }
        // The merge notes and the options' note combine into one. Of the two replace kw documents,
        // only the last, k 2, remains. The options' extra and add kw follow, then the spec's tag.
        assertEquals(List.of("note[<x>1</x>, <y>2</y>, <z>3</z>]", "kw[<k>2</k>]", "extra[<e>1</e>]", "kw[<k>9</k>]",
                "tag[<t>1</t>]"), documents("merge/docs/m.txt"));
        // The caller's options are left as they were.
        assertEquals(3, options.getMeta().getChildren().size());

        // Without merging, the spec's documents follow the options' ones.
        File plain = file("p.txt", "meta");
        ImportSpec appended = spec(plain);
        // The false flag turns merging off, so the same-named note from the spec stays a separate
        // document after the options' one.
        appended.setMetadata(new ConstructMetadata(List.of(XmlNode.parse("<note><x>1</x></note>")), false));
        AssetOptions withNote = options("merge");
        withNote.setMeta(XmlNode.parse("<meta><note><z>3</z></note></meta>"), false);
        sync(plain, withNote, appended, null);
        assertEquals(List.of("note[<z>3</z>]", "note[<x>1</x>]"), documents("merge/docs/p.txt"));
    }

    @Test
    void storeNameIsCachedForTenSeconds() throws Exception {
        // Reads AssetSync's private static store-name cache by reflection, keyed by namespace.
        Field field = AssetSync.class.getDeclaredField("namespaceStores");
        field.setAccessible(true);
        Map stores = (Map) field.get(null);
        File first = file("1.txt", "one");
        sync(first, options("tree/modelled"), spec(first), null);
        CacheEntry entry = (CacheEntry) stores.get("tree/modelled");
        assertEquals("s1", entry.getStore());
        assertEquals("s1", connection.call("asset.collection.store.name", "<id>path=tree/modelled/docs/1.txt</id>").getString("store"));

        File second = file("2.txt", "two");
        sync(second, options("tree/modelled"), spec(second), null);
        assertSame(entry, stores.get("tree/modelled"));

        Field timestamp = CacheEntry.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        // Back-dating the entry to 10,001 ms ago puts it just past ten seconds, so the next sync
        // must replace it with a new entry.
        timestamp.setLong(entry, System.currentTimeMillis() - 10_001);
        File third = file("3.txt", "three");
        sync(third, options("tree/modelled"), spec(third), null);
        assertNotSame(entry, stores.get("tree/modelled"));
    }

    @Test
    void stoppedServerIsATransientFailure() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; closing the socket at once leaves
        // nothing listening there, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File file = file("t.txt", "x");
        // The refused connection must surface as a TransientFailure from syncAsset itself.
        assertThrows(TransientFailure.class, () -> AssetSync.syncAsset(new ServerConnection("localhost", port), source,
                options("sync"), "t.txt", spec(file), null));
    }
}
