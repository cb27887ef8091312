/*
 * Runs FileSystemCompiler over small folder trees and checks what reaches the server. Each test
 * writes files under its own temporary folder and builds a compiler over a profile of AssetSource
 * constructs. It runs the compiler into a ServerAssetStore, sometimes wrapped in a lambda
 * AssetStore that inspects or refuses calls. It then checks stored content lengths through asset
 * service calls and the notifications that Events recorded. All tests share the one static
 * connection, which connect opens before any of them runs.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import arc.file.matching.FileSystemCompiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test fails after 60 seconds, which also bounds the loops in the retry test that poll until
 * an error entry appears.
 */
@Timeout(60)
class FileSystemCompilerTest {
    /**
     * Set once in connect and read by store, length and exists for every test.
     */
    static ServerConnection connection;

    /**
     * JUnit fills this instance field with a fresh empty folder for each test, so trees written by
     * one test never reach another.
     */
    @TempDir
    Path base;

    @BeforeAll
    static void connect() throws Exception {
        connection = StandIn.connect();
    }

    /**
     * Records the notifications by kind and file name.
     */
    static class Events implements CompilerListener, SessionHook {
        /**
         * Synchronized because a compiler with two or three threads can report from several
         * threads at once. Entries are "kind name" strings holding only the last path component,
         * so a notification for "sub/b.txt" is logged as "done b.txt".
         */
        List log = Collections.synchronizedList(new ArrayList());

        /**
         * A null path logs as "kind null", which is how endSession appears in the log ("end
         * null").
         */
        void add(String kind, String path) { log.add(kind + " " + (path == null ? null : new File(path).getName())); }

        public void fileQueued(AssetSource c, String path) { add("queued", path); }

        public void fileStarted(AssetSource c, String path, long size) { add("started", path); }

        public void fileProgress(AssetSource c, String path, long size) { add("progress", path); }

        public void fileSkipped(AssetSource c, String path, long size) { add("skipped", path); }

        public void fileDone(AssetSource c, String path, long size) { add("done", path); }

        public void fileFinished(AssetSource c, String path, long size) { add("finished", path); }

        public void fileError(AssetSource c, String path, Throwable thrown) { add("error", path); }

        public void fileRetry(AssetSource c, String path) { add("retry", path); }

        public void bytesTransferred(long bytes) { }

        public void beginSession(File startPath) { add("begin", startPath.getPath()); }

        public void endSession() { add("end", null); }

        /**
         * Logs only when at least one file was done or skipped, as "progress done/skipped"; a
         * report of 0 and 0 leaves no entry.
         */
        public void progress(int done, int skipped, int bytes) {
            if (done + skipped > 0) {
                log.add("progress " + done + "/" + skipped);
            }
        }

        /**
         * Counts exact matches only, so "error r.txt" does not also match "error sub/r.txt".
         */
        long count(String entry) { return log.stream().filter(entry::equals).count(); }
    }

    /**
     * The path is taken relative to base, and missing parent folders are created first. The File
     * is returned so a caller can change its modification time.
     */
    File write(String path, String content) throws IOException {
        Path file = base.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content).toFile();
    }

    /**
     * The pattern ".*\.txt" accepts a.txt, sub/b.txt and sub/deep/c.txt from smallTree but not
     * skip.bin.
     */
    static AssetSource text() {
        AssetSource construct = new AssetSource("text", ".*\\.txt");
        construct.setMimeType("text/plain");
        return construct;
    }

    static Profile profile(AssetSource... constructs) {
        return profile("root", constructs);
    }

    static Profile profile(String name, AssetSource... constructs) {
        Profile profile = new Profile(name);
        for (AssetSource construct : constructs) {
            profile.addConstruct(construct);
        }
        return profile;
    }

    /**
     * Each test passes its own namespace, so assets from different tests never share paths on the
     * shared server.
     */
    static ServerAssetStore store(String namespace) {
        AssetOptions options = new AssetOptions();
        options.setNamespace(namespace);
        return new ServerAssetStore(connection, options, null);
    }

    /**
     * A quiet period of 0 means no file is held back for having just been written;
     * waitsForAFileToSettle raises it afterwards.
     */
    static FileSystemCompiler compiler(File dir, Profile profile, int threads, Events events) {
        FileSystemCompiler compiler = new FileSystemCompiler(dir, false, profile, threads, false);
        compiler.setQuietPeriod(0);
        compiler.addListener(events);
        return compiler;
    }

    /**
     * Returns the length attribute of the content checksum, which equals the byte count written,
     * e.g. "alpha" gives 5.
     */
    static long length(String path) throws Exception {
        return connection.call("asset.content.state", "<id>path=" + path + "</id>").getLong("csum/@length");
    }

    /**
     * Falls back to false when the reply carries no exists value.
     */
    static boolean exists(String path) throws Exception {
        return connection.call("asset.exists", "<id>path=" + path + "</id>").getBoolean("exists", false);
    }

    /**
     * Gives three accepted files at depths 0, 1 and 2, one file the text construct rejects, and an
     * empty folder.
     */
    void smallTree() throws IOException {
        write("a.txt", "alpha");
        write("sub/b.txt", "bravo!");
        write("sub/skip.bin", "no");
        write("sub/deep/c.txt", "charlie");
        Files.createDirectories(base.resolve("sub/empty"));
    }

    @Test
    void importsEachAcceptedFile() throws Exception {
        smallTree();
        Events events = new Events();
        FileSystemCompiler compiler = compiler(base.toFile(), profile(text()), 1, events);
        compiler.setSessionHook(events);
        assertTrue(compiler.compileRoot(store("fsc"), false, false));
        assertEquals(5, length("fsc/a.txt"));
        assertEquals(6, length("fsc/sub/b.txt"));
        assertEquals(7, length("fsc/sub/deep/c.txt"));
        assertFalse(exists("fsc/sub/skip.bin"));
        // The empty folder becomes a namespace on the server although it holds no files.
        assertTrue((Boolean) new NamespaceExistsTask(new Namespace("fsc/sub/empty")).execute());
        assertEquals(4, compiler.getCompletedCount());
        // The expected head is a first session that begins and ends with no progress entry, then a
        // second one that begins at a.txt, imports it and reports progress 1/0 before ending.
        assertEquals(List.of("begin a.txt", "end null", "begin a.txt", "started a.txt", "done a.txt", "progress 1/0", "end null"),
                events.log.subList(0, 7));
        // skip.bin is started and finished but never done, and it is counted once as skipped.
        assertTrue(events.log.containsAll(List.of("started skip.bin", "finished skip.bin", "progress 0/1")));

        // With assetsOnlyChildren the base folder's own name starts each path.
        Files.writeString(base.resolve("a.txt"), "alpha two");
        // The first argument is now true; a.txt was rewritten to "alpha two", so a length of 9
        // shows the new content was stored under the named path.
        FileSystemCompiler named = new FileSystemCompiler(base.toFile(), true, profile(text()), 1, false);
        named.setQuietPeriod(0);
        named.compileRoot(store("fsc-named"), false, false);
        assertEquals(9, length("fsc-named/" + base.getFileName() + "/a.txt"));
    }

    @Test
    void archivesAFolderAsOneAsset() throws Exception {
        write("folder/x.txt", "x");
        write("folder/y/z.txt", "zz");
        Files.createDirectories(base.resolve("folder/empty"));
        // With a null pattern and archive set, the folder is stored as a single zip. Empty folders
        // are set to be kept as entries.
        AssetSource zip = new AssetSource("zip", null);
        zip.setArchive(true);
        zip.setIncludeEmptyDirectories(true);
        List entries = new ArrayList();
        // One-element array, because the lambda below cannot assign a local variable.
        long[] written = new long[1];
        ServerAssetStore server = store("fsc-zip");
        // Runs the callback into a buffer to read its bytes and zip entry names, then hands the
        // same callback to the server store. The later length check only holds if the second write
        // produces the same number of bytes.
        AssetStore recording = (construct, path, spec, callback) -> {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            callback.write(content);
            written[0] = content.size();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content.toByteArray()))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            assertEquals("application/zip", spec.getType());
            return server.store(construct, path, spec, callback);
        };
        Events events = new Events();
        FileSystemCompiler compiler = compiler(base.toFile(), profile(zip), 1, events);
        compiler.compileRoot(recording, false, false);
        // Entry names are relative to base and begin with "folder". The empty folder is kept as a
        // directory entry ending in "/".
        assertEquals(List.of("folder/empty/", "folder/x.txt", "folder/y/z.txt"), entries);
        assertEquals(written[0], length("fsc-zip/folder"));
        // One completed item for the whole folder, not one per file.
        assertEquals(1, compiler.getCompletedCount());
        // Each archived file, and the empty folder by its name, still gets its own done
        // notification.
        assertTrue(events.log.containsAll(List.of("done empty", "done x.txt", "done z.txt")));
    }

    @Test
    void deliversOnAPoolAndReportsFailedTasks() throws Exception {
        smallTree();
        // bad.txt matches the text construct, so it is queued, but the wrapping store below
        // refuses it.
        write("bad.txt", "fails");
        ServerAssetStore server = store("fsc-pool");
        AssetStore failing = (construct, path, spec, callback) -> {
            if (path.endsWith("bad.txt")) {
                throw new IOException("refused");
            }
            return server.store(construct, path, spec, callback);
        };
        Events events = new Events();
        // Two threads, so files are delivered from a pool and a failure in one delivery is
        // reported through the listener.
        FileSystemCompiler compiler = compiler(base.toFile(), profile(text()), 2, events);
        compiler.compileRoot(failing, false, false);
        compiler.drainTasks();
        // The same count as the run without bad.txt, so the refused file adds nothing while the
        // others still complete.
        assertEquals(4, compiler.getCompletedCount());
        assertEquals(7, length("fsc-pool/sub/deep/c.txt"));
        // The refusal is reported exactly once, under the file's name.
        assertEquals(1, events.count("error bad.txt"));
    }

    @Test
    void retriesUntilTheServerIsBackAndStops() throws Exception {
        write("r.txt", "retry");
        Events events = new Events();
        FileSystemCompiler compiler = compiler(base.toFile(), profile(text()), 1, events);
        // The server is stopped before the run starts, so the first store call fails and the
        // compiler must wait and try again.
        StandIn.stop();
        // compileRoot throws checked exceptions, so they are wrapped in a RuntimeException. A
        // later join reports a CompletionException whose cause is that wrapper.
        CompletableFuture run = CompletableFuture.supplyAsync(() -> {
            try {
                return compiler.compileRoot(store("fsc-retry"), false, false);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Restarting only after an error is logged makes sure at least one attempt failed first.
        while (events.count("error r.txt") == 0) {
            Thread.sleep(50);
        }
        // The server comes back on its old port, so the waiting compiler's next attempt succeeds
        // and compileRoot returns true.
        StandIn.start(StandIn.port);
        assertEquals(true, run.get());
        assertEquals(5, length("fsc-retry/r.txt"));
        // One failed attempt leads to exactly one retry notification.
        assertEquals(1, events.count("retry r.txt"));

        // While it waits to try again, stop ends the run.
        StandIn.stop();
        Events stopped = new Events();
        FileSystemCompiler stopping = compiler(base.toFile(), profile(text()), 1, stopped);
        CompletableFuture ended = CompletableFuture.runAsync(() -> {
            try {
                stopping.compileRoot(store("fsc-stop"), false, false);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        while (stopped.count("error r.txt") == 0) {
            Thread.sleep(50);
        }
        // stop is called while the run is waiting after its error. The server is restarted only
        // afterwards, so the run must end because of stop, not because the server is unreachable.
        stopping.stop();
        StandIn.start(StandIn.port);
        // Two getCause calls unwrap the CompletionException from join and then the
        // RuntimeException added in the lambda.
        Throwable thrown = assertThrows(Exception.class, ended::join).getCause().getCause();
        assertTrue(thrown instanceof FileSystemCompiler.ExTerminated, String.valueOf(thrown));
    }

    @Test
    void waitsForAFileToSettle() throws Exception {
        File old = write("old.txt", "old");
        // One minute in the past is far outside the 1500 ms quiet period, so old.txt counts as
        // settled at once.
        old.setLastModified(System.currentTimeMillis() - 60_000);
        write("new.txt", "new");
        Events events = new Events();
        FileSystemCompiler compiler = compiler(base.toFile(), profile(text()), 1, events);
        compiler.setQuietPeriod(1500);
        compiler.compileRoot(store("fsc-quiet"), false, false);
        // new.txt was just written and is skipped at least once, yet its length of 3 shows
        // compileRoot stored it before returning.
        assertTrue(events.count("skipped new.txt") >= 1);
        assertEquals(0, events.count("skipped old.txt"));
        assertEquals(3, length("fsc-quiet/new.txt"));
    }

    @Test
    void pushedProfileAppliesToOneStep() throws Exception {
        write("a.png", "png");
        write("b.txt", "txt");
        write("c.png", "png");
        AssetSource images = new AssetSource("images", ".*\\.png");
        Profile root = profile(text());
        Profile imageProfile = profile("images", images);
        root.addProfile(new Profile("other"));
        root.addProfile(imageProfile);
        Events events = new Events();
        FileSystemCompiler compiler = compiler(base.toFile(), imageProfile, 1, events);
        // The exact message is checked, and a failed lookup leaves nothing pushed.
        assertEquals("Profile not found: missing", assertThrows(Exception.class, () -> compiler.pushProfileByName("missing")).getMessage());
        compiler.pushProfileByName("images");
        // While pushed, the profile's construct can be found by name, and the same instance comes
        // back.
        assertSame(images, compiler.findConstruct("images"));
        compiler.runSteps(new DirectoryWalker(base.toFile()), store("fsc-profile"), false, false, true);
        // Only a.png and b.txt reach the store; c.png, which matches the same pattern as a.png,
        // does not.
        assertTrue(exists("fsc-profile/a.png"));
        assertTrue(exists("fsc-profile/b.txt"));
        assertFalse(exists("fsc-profile/c.png"));
        // After runSteps the pushed profile is gone, so the same lookup now fails with this
        // message.
        assertEquals("Construct not found: images", assertThrows(Exception.class, () -> compiler.findConstruct("images")).getMessage());
        // A run over nothing still drops the pushed profile.
        compiler.pushProfileByName("images");
        // The walker is given a freshly created empty folder, so runSteps has no files to process.
        compiler.runSteps(new DirectoryWalker(Files.createDirectories(base.resolve("none")).toFile()), store("fsc-profile"), false, false, true);
        assertThrows(Exception.class, () -> compiler.findConstruct("images"));
    }

    @Test
    void movesOriginalsAndDeletesEmptiedFolders(@TempDir Path done) throws Exception {
        write("top.txt", "top");
        write("sub/m.txt", "moved");
        AssetSource moving = text();
        moving.setMoveTo(done.toFile());
        // Three threads, so drainTasks is called before the assertions below.
        FileSystemCompiler compiler = compiler(base.toFile(), profile(moving), 3, new Events());
        compiler.compileRoot(store("fsc-move"), false, false);
        compiler.drainTasks();
        assertEquals(3, length("fsc-move/top.txt"));
        assertEquals(5, length("fsc-move/sub/m.txt"));
        // The moved file keeps its path relative to base inside the target folder.
        assertTrue(Files.exists(done.resolve("sub/m.txt")));
        // The emptied folder is still present until flushPendingMoves runs.
        assertTrue(Files.exists(base.resolve("sub")));
        compiler.flushPendingMoves();
        assertFalse(Files.exists(base.resolve("sub")));
        // flushPendingMoves removes the emptied sub folder but not base itself.
        assertTrue(Files.exists(base));
        assertTrue(Files.exists(done.resolve("top.txt")));
    }
}
