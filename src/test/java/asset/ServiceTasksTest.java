/*
 * Runs namespace and asset service tasks against the server through the shared connection and
 * checks their results. It also checks that the creator helpers return null when their target
 * already exists, how metadata definitions and requirements are read, and that a query pipe
 * carries on after failures unless told to stop. Cache and model parser checks need no server. The
 * last test checks that server errors keep their type and that a refused connection surfaces as
 * TransientFailure from the creators.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.mf.model.asset.document.MetadataDefinition;
import arc.mf.model.asset.model.AssetModel;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceTasksTest {
    static ServerConnection connection;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
    }

    static long createAsset(String namespace, String name, String meta) throws Exception {
        // create="true" makes any missing namespaces, and meta is appended to the arguments as
        // given. The new asset's id is returned.
        return connection.call("asset.create", "<namespace create=\"true\">" + namespace + "</namespace><name>" + name
                + "</name>" + meta).getLong("id");
    }

    static boolean assetExists(String path) throws Exception {
        return connection.call("asset.exists", "<id>path=" + path + "</id>").getBoolean("exists", false);
    }

    @Test
    void namespaceExistsCreateCountDestroy() throws Exception {
        Namespace life = new Namespace("tasks/life");
        assertFalse((Boolean) new NamespaceExistsTask(life).execute());
        new NamespaceCreateTask(new NamespaceResult("tasks")).execute();
        // The create task returns a Namespace equal to the one built from the same path.
        assertEquals(life, new NamespaceCreateTask(new NamespaceResult("tasks/life")).execute());
        assertTrue((Boolean) new NamespaceExistsTask(life).execute());
        new NamespaceCreateTask(new NamespaceResult("tasks/life/a")).execute();
        new NamespaceCreateTask(new NamespaceResult("tasks/other")).execute();
        createAsset("tasks/life/a", "x", "");

        NamespaceCounts one = (NamespaceCounts) new NamespaceCountTask(List.of(life)).execute();
        // Only descendants are counted: life holds namespace a and asset x, giving 1 and 1.
        assertEquals(1, one.getNamespaceCount());
        assertEquals(1, one.getAssetCount());
        NamespaceCounts both = (NamespaceCounts) new NamespaceCountTask(List.of(new Namespace("tasks"), life)).execute();
        // Counts of overlapping namespaces are added, not merged: tasks holds life, life/a and
        // other (3) plus life's own 1, giving 4.
        assertEquals(3 + 1, both.getNamespaceCount());
        assertEquals(1 + 1, both.getAssetCount());
        assertEquals(0, ((NamespaceCounts) new NamespaceCountTask(List.of()).execute()).getNamespaceCount());

        new NamespaceDestroyTask(life).execute();
        assertFalse((Boolean) new NamespaceExistsTask(life).execute());
    }

    @Test
    void creatorsCreateWhatIsMissingOnce() throws Exception {
        AssetOptions options = new AssetOptions();
        options.setNamespace("creators");
        // The path is taken below the options namespace "creators". The returned request creates
        // it when sent.
        NamespaceCreator.createNamespace(connection, options, "deep/er").send(null, null);
        assertTrue((Boolean) new NamespaceExistsTask(new Namespace("creators/deep/er")).execute());
        // Once the namespace exists, null comes back instead of a request.
        assertNull(NamespaceCreator.createNamespace(connection, options, "deep/er"));

        AssetOptions collection = new AssetOptions();
        // A path with a leading slash places the asset at creators/box/unique.
        collection.setPath("/creators/box");
        UniqueAssetCreator.createUnique(connection, collection, "unique").send(null, null);
        assertTrue(assetExists("creators/box/unique"));
        assertNull(UniqueAssetCreator.createUnique(connection, collection, "unique"));
    }

    @Test
    void getGivesTheMetadataDefinitions() throws Exception {
        // The requirement "Mandatory" maps to MANDATORY, "mandatory-ish" falls back to OPTIONAL,
        // and bare has no requirement at all.
        long id = createAsset("get", "a", "<meta><note ns=\"n\" tag=\"t\" requirement=\"Mandatory\" description=\"d\""
                + " instructions=\"i\"><text>x</text></note><plain requirement=\"mandatory-ish\"/><bare/></meta>");
        // Definitions come back in the order the meta elements were written.
        List definitions = (List) new AssetGetTask(new AssetRef(id)).execute();
        MetadataDefinition note = (MetadataDefinition) definitions.get(0);
        assertEquals("note", note.getType());
        // The source stays null even when ns and tag give a namespace and tag.
        assertNull(note.getScope().getSource());
        assertEquals("t", note.getScope().getTag());
        assertEquals("n", note.getScope().getNamespace());
        assertEquals(MetadataDefinition.Requirement.MANDATORY, note.getRequirement());
        assertEquals("d", note.getDescription());
        assertEquals("i", note.getInstructions());
        assertEquals("x", note.getDefinition().getString("text"));
        MetadataDefinition plain = (MetadataDefinition) definitions.get(1);
        // With no ns or tag attributes the scope is null.
        assertNull(plain.getScope());
        assertEquals(MetadataDefinition.Requirement.OPTIONAL, plain.getRequirement());
        assertEquals(MetadataDefinition.Requirement.OPTIONAL, ((MetadataDefinition) definitions.get(2)).getRequirement());
    }

    @Test
    void moveRenamesTheAsset() throws Exception {
        long id = createAsset("move", "before", "");
        // The asset keeps its namespace and changes only its name.
        new AssetMoveTask(null, id, "after").execute();
        assertTrue(assetExists("move/after"));
        assertFalse(assetExists("move/before"));
    }

    @Test
    void queryPipesEverySelectedAsset() throws Exception {
        createAsset("query/x", "a", "");
        createAsset("query/x", "b", "");
        createAsset("query/x/sub", "c", "");
        // The query selects only c and pipes each selected asset to asset.move with the given
        // arguments.
        XmlNode one = (XmlNode) new AssetQueryTask("namespace>='query' and name='c'", "asset.move", "<name>c2</name>").execute();
        assertEquals(1, one.getCollection("id").size());
        assertTrue(assetExists("query/x/sub/c2"));

        // The second asset can't take the name the first took; it fails and the pipe goes on.
        XmlNode both = (XmlNode) new AssetQueryTask("namespace='query/x'", "asset.move", "<name>same</name>").execute();
        assertEquals(1, both.getCollection("id").size());
        assertEquals(1, both.getCollection("failed").size());
        AssetQueryTask stopping = new AssetQueryTask("namespace='query/x'", "asset.move", "<name>other</name>");
        // After the previous step, moving both assets to "other" fails for the second. With
        // stopOnError that failure is thrown instead of being listed.
        stopping.setStopOnError(true);
        assertThrows(ServerClient.ExServerError.class, stopping::execute);
    }

    @Test
    void modelUpdateDropsTheCachedAsset() {
        // The cache is filled directly, so no server call is involved.
        AssetRef asset = new AssetRef(42);
        AssetCache.put(asset, "old");
        AssetEvent event = new AssetEvent();
        AssetModelUpdateTask task = new AssetModelUpdateTask(asset, event);
        event.setLoading(true);
        // A non-null result removes the cached asset and clears loading.
        task.onResult("model");
        assertNull(AssetCache.get(asset));
        assertFalse(event.isLoading());
        event.setLoading(true);
        // A null result still clears loading.
        task.onResult(null);
        assertFalse(event.isLoading());
    }

    @Test
    void modelParsersBuildSummariesAndDetails() {
        XmlNode node = XmlNode.parse("<model name=\"m1\"><description>Images</description></model>");
        // The parsers need no server; the same node is parsed as a summary and as details.
        ModelSummary summary = (ModelSummary) new ModelSummaryParser(null).parse(node);
        assertEquals("m1", summary.getName());
        assertEquals("Images", summary.getDescription());
        ModelDetails details = (ModelDetails) new ModelDetailsParser(new AssetModel("m1")).parse(node);
        assertEquals("m1", details.getModel().getName());
        // Details keep the parsed node itself, not a copy, as assertSame shows.
        assertSame(node, details.getDefinition());
    }

    @Test
    void serverErrorsCarryTheirTypeAndRefusalsAreTransient() throws Exception {
        ServerClient.ExServerError error = assertThrows(ServerClient.ExServerError.class,
                () -> new NamespaceDestroyTask(new Namespace("no/such")).execute());
        // The match is on the error's type name and is found through a wrapping RuntimeException.
        assertTrue(ServerClient.isException(new RuntimeException(error), "arc.mf.modules.asset.Namespace$ExNotFound"));
        assertFalse(ServerClient.isException(error, "arc.mf.modules.asset.Asset$ExNotFound"));

        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so calls get a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerConnection stopped = new ServerConnection("localhost", port);
        assertThrows(ConnectException.class, () -> stopped.call("asset.namespace.exists", "<namespace>a</namespace>"));
        // The creators report the refused connection as a TransientFailure rather than a
        // ConnectException.
        assertThrows(TransientFailure.class, () -> NamespaceCreator.createNamespace(stopped, null, "a"));
        assertThrows(TransientFailure.class, () -> UniqueAssetCreator.createUnique(stopped, null, "a"));
    }
}
