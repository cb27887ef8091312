/*
 * Walks a file tree and matches each entry against the profile on top of a profile stack to pick
 * an AssetSource, which then imports the file into an AssetStore. Files are imported one at a
 * time, or through a TaskPool when more than one thread is configured. Before a file is sent, the
 * code waits until its modification time has stayed unchanged for a quiet period. Transient
 * failures are retried every ten seconds until a one-day limit passes. A per-thread counter nests
 * calls to an optional SessionHook so that only the outermost call opens and closes the session.
 * The class also reports progress to registered listeners and keeps a list of pending moves, whose
 * emptied parent directories it deletes in batches.
 */
package arc.file.matching;

import asset.Clock;
import asset.TaskPool;
import asset.FileSourceStream;
import asset.SourceStream;
import asset.ProgressSourceStream;
import asset.ProgressOutputStream;
import asset.FileListUtil;
import asset.TextUtil;
import asset.ArrayUtil;
import asset.CollectionUtil;
import asset.PathSpec;
import asset.PathNormalizer;
import arc.archive.ArchiveXmlOutput;
import asset.FileWalker;
import asset.PendingMove;
import asset.CompilerPoolListener;
import asset.OutputProgressListener;
import asset.InputProgressListener;
import asset.FileStoreCallback;
import asset.ListStoreCallback;
import asset.ListDeliveryTask;
import asset.FileDeliveryTask;
import asset.CompilerListener;
import asset.Profile;
import asset.DirectoryWalker;
import asset.SessionHook;
import asset.ImportSpec;
import asset.AssetSource;
import asset.AssetStore;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import asset.ArchiveWriter;
import arc.mf.client.ServerClient;
import arc.mf.client.util.CsumMismatchException;
import arc.utils.Task;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * State is shared between the walking thread and any pool threads; the terminate flag, the
 * completed count and the finished/done notifications are guarded by this object's monitor.
 */
public class FileSystemCompiler {
    /**
     * Platform separator, used only to build child remote paths in processFileOnce; relative-path
     * trimming and archive entry names use '/' instead.
     */
    public static final String fileSeparator = File.separator;
    /**
     * Milliseconds a file's modification time must lie in the past before the file is imported;
     * zero turns off all settle waiting.
     */
    private long quietPeriod;
    /**
     * Upper bound, in milliseconds of sleep, that waitUntilSettled and waitUntilStable spend
     * before giving up and returning false.
     */
    private long maxWait;
    private File baseDir;
    /**
     * Absolute prefix with no trailing '/' that toRelativePath strips from remote paths; null when
     * baseDir is null, or when assetsOnlyChildren is set and baseDir has no parent.
     */
    private String basePath;
    /**
     * Counts walker entries; every tenth one triggers Task.checkAbort.
     */
    private long visitCount;
    private long completedCount;
    private long transferredBytes;
    /**
     * Index 0 holds the root profile pushed by the constructor; name lookups search from the top
     * down, and currentProfile always mirrors the top entry.
     */
    private Stack profileStack = new Stack();
    private Profile currentProfile = null;
    private boolean terminated;
    private List listeners;
    private boolean running;
    /**
     * Milliseconds after the first attempt at which handleTransientFailure stops retrying and
     * rethrows the failure.
     */
    private long retryTimeout;
    private boolean deleteEmptyDirs;
    private boolean verbose;
    private int threadCount = 1;
    private boolean archiveDirectories = false;
    private Stack pendingStack = new Stack();
    /**
     * Created only when threadCount is greater than 1; while it is null, file and list deliveries
     * run on the calling thread.
     */
    private TaskPool taskPool;
    private SessionHook sessionHook;
    /**
     * Per-thread count of open beginSession calls. Null means no session is open on that thread.
     * The field is static, so the count is shared by every compiler used on the same thread.
     */
    private static ThreadLocal nestingDepth = new ThreadLocal();
    /**
     * PendingMove entries collected from constructs that move their originals; movePendingFiles
     * removes them from the front.
     */
    private List pendingMoves = new LinkedList();
    /**
     * When true, the outermost endSession waits for queued pool tasks to finish before it ends the
     * session hook.
     */
    private boolean flushOnError = true;

    /**
     * The root profile is pushed first, so the stack never starts empty. With assetsOnlyChildren
     * the parent of baseDir becomes basePath, so relative paths keep baseDir's own name. For
     * example, with baseDir /data/in and file /data/in/a.txt the relative path is "in/a.txt",
     * against "a.txt" otherwise.
     */
    public FileSystemCompiler(File baseDir, boolean assetsOnlyChildren, Profile profile, int threadCount, boolean archiveDirectories) {
        pushProfile(profile.rootProfile());
        this.quietPeriod = 30 * 1000; //default 30secs
        this.maxWait = 10 * 60 * 1000; //default 10mins
        this.baseDir = baseDir;
        if (baseDir != null) {
            if (assetsOnlyChildren) {
                basePath = baseDir.getParentFile() == null ? null : PathNormalizer.absolutePath(baseDir.getParentFile());
            } else {
                basePath = PathNormalizer.absolutePath(baseDir);
            }
        }
        // The trailing '/' is stripped because toRelativePath skips exactly one character after
        // the prefix.
        if (basePath != null && basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length() - 1);
        this.visitCount = 0;
        this.completedCount = 0;
        this.transferredBytes = 0;
        this.terminated = false;
        this.listeners = null;
        this.running = true;
        // 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before widening to long.
        this.retryTimeout = 24 * 60 * 60 * 1000; //1 day in millis
        this.verbose = false;

        this.threadCount = threadCount;
        // A pool is created only for more than one thread; with one thread, work runs inline on
        // the caller's thread.
        if (this.threadCount > 1) {
            taskPool = new TaskPool("FCP", this.threadCount, new CompilerPoolListener(this));
        }
        this.archiveDirectories = archiveDirectories;
    }

    public boolean isArchiveDirectories() {
        return archiveDirectories;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public SessionHook getSessionHook() {
        return sessionHook;
    }

    public void setSessionHook(SessionHook sessionHook) {
        this.sessionHook = sessionHook;
    }

    /**
     * The list is created lazily; every notify method returns at once while it is still null.
     */
    public void addListener(CompilerListener listener) {
        if (listeners == null) listeners = new Vector();
        listeners.add(listener);
    }

    private void notifyFileStarted(AssetSource construct, String absolutePath, long fileSize) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileStarted(construct, absolutePath, fileSize);
        }
    }

    private void notifyFileSkipped(AssetSource construct, String absolutePath, long fileSize) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileSkipped(construct, absolutePath, fileSize);

        }
    }

    private void notifyFileProgress(AssetSource construct, String absolutePath, long fileSize) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileProgress(construct, absolutePath, fileSize);

        }
    }

    //synchronized so that listeners get file finished events in order
    private synchronized void notifyFileFinished(AssetSource construct, String absolutePath, long fileSize) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileFinished(construct, absolutePath, fileSize);

        }
    }

    /**
     * Not synchronized, unlike the finished and done notifications, so byte counts may reach
     * listeners from several threads in any order.
     */
    public void notifyBytes(long bytes) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.bytesTransferred(bytes);
        }
    }

    private void notifyFileQueued(AssetSource construct, String absolutePath) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileQueued(construct, absolutePath);
        }
    }

    /**
     * Synchronized so that increments from concurrent deliveries are not lost.
     */
    public synchronized void incrementCompletedCount() {
        completedCount++;
    }

    //synchronized so that listeners are sent file done events in order
    public synchronized void notifyFileDone(AssetSource construct, String absolutePath, long fileSize) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileDone(construct, absolutePath, fileSize);

        }
    }

    public void notifyFileError(AssetSource construct, String absolutePath, Throwable th) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileError(construct, absolutePath, th);
        }
    }

    private void notifyFileRetry(AssetSource construct, String absolutePath) {
        if (listeners == null) return;
        for (int i = 0; i < listeners.size(); i++) {
            CompilerListener listener = (CompilerListener) listeners.get(i);
            listener.fileRetry(construct, absolutePath);

        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getCompletedCount() {
        return completedCount;
    }

    private synchronized void terminate() {
        terminated = true;
    }

    /**
     * The flag is set first so that every loop polling isTerminated throws ExTerminated at its
     * next check; the pool is then shut down.
     */
    public void stop() {
        terminate();
        if (taskPool != null) taskPool.shutdown();
    }

    public synchronized boolean isTerminated() {
        return terminated;
    }

    @SneakyThrows
    public void pushProfileByName(String profileName) {
        Profile profile = findProfile(profileName, profileStack.size() - 1);
        if (profile == null) {
            throw new Exception("Profile not found: " + profileName);
        }
        pushProfile(profile);
    }

    /**
     * Recurses from the given index down to 0, so profiles nearer the top shadow same-named ones
     * below them.
     */
    private Profile findProfile(String profileName, int index) {
        Profile profile = ((Profile) profileStack.get(index)).findProfile(profileName);
        if (profile != null) return profile;
        if (index == 0) return null; //No profile found with that name.
        return findProfile(profileName, index - 1);
    }

    private void pushProfile(Profile profile) {
        profileStack.push(profile);
        currentProfile = profile;
    }

    /**
     * Pushes and pops must balance. Popping the root leaves an empty stack, and peek then throws
     * EmptyStackException.
     */
    public void popProfile() {
        profileStack.pop();
        currentProfile = (Profile) profileStack.peek();
    }

    /**
     * Returns the number of directories down from baseDir this file is.
     * I.E. if starting directory of search is /baseDir/
     * and file is /baseDir/top/bottom the depth is 2
     *
     * @return int the depth of the file below this.baseDir, -1 means not inside this.baseDir
     */
    public int depthBelowBase(File file) {
        // File.equals compares path strings, so a file given with a relative path never equals an
        // absolute baseDir; it walks up to a null parent and yields -1.
        int depth = 0;
        while (!file.equals(baseDir)) {
            file = file.getParentFile();
            if (file == null) return -1;
            depth++;
        }
        return depth;
    }

    public void setFlushOnError(boolean flushOnError) {
        this.flushOnError = flushOnError;
    }

    /**
     * Same top-down search as pushProfileByName, but for constructs. A missing name throws instead
     * of returning null.
     */
    @SneakyThrows
    public AssetSource findConstruct(String constructName) {
        AssetSource construct = findConstructFrom(constructName, profileStack.size() - 1);
        if (construct == null) {
            throw new Exception("Construct not found: " + constructName);
        }
        return construct;
    }

    private AssetSource findConstructFrom(String constructName, int index) {
        AssetSource construct = ((Profile) profileStack.get(index)).findConstruct(constructName);
        if (construct != null) return construct;
        if (index == 0) return null; //No construct found with that name.
        return findConstructFrom(constructName, index - 1);
    }

    /**
     * Starts a run over baseDir with a DirectoryWalker and the profile currently on top of the
     * stack.
     */
    public boolean compileRoot(AssetStore assetStore, boolean copyFile, boolean deleteOriginal) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        return compileFrom(new DirectoryWalker(baseDir), assetStore, copyFile, deleteOriginal);
    }

    public boolean compileFrom(FileWalker walker, AssetStore assetStore, boolean copyFile, boolean deleteOriginal) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        return runSteps(walker, assetStore, copyFile, deleteOriginal, false);
    }

    /**
     * @return True if finished, false if a construct stopped the run
     */
    public boolean runSteps(FileWalker walker, AssetStore assetStore, boolean copyFile, boolean deleteOriginal, boolean popAfterRun) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        // Each walker entry is matched against currentProfile, and unmatched entries are skipped.
        // With popAfterRun, the top profile is popped right after the first entry is handled, so
        // only that entry is matched against it and later entries see the profile below.
        while (walker.hasNext()) {
            visitCount++;
            // Checks for an abort only on every tenth visit, for example at visits 10, 20 and 30.
            if (visitCount % 10 == 0) Task.checkAbort();
            AssetSource construct = currentProfile.match(this, walker);
            if (construct == null) {
                //No construct matched this file
                walker.skip();
            } else {
                // A false result from compile ends the whole run, but the pending pop still
                // happens first so the stack stays balanced.
                if (!construct.compile(this, walker, assetStore, copyFile, deleteOriginal)) {
                    if (popAfterRun) popProfile();
                    return false;
                }
            }
            if (popAfterRun) {
                popProfile();//We only run this once
                popAfterRun = false;
            }
        }
        if (popAfterRun) popProfile(); //No entry ran
        return true;
    }

    /**
     * Expects absolutePath to start with basePath followed by one separator. With basePath
     * "/data", "/data/in/a.txt" becomes "in/a.txt", and "/data" itself becomes its last segment,
     * "data".
     */
    private String toRelativePath(String absolutePath) {
        if (basePath == null) return absolutePath;
        if (absolutePath.equals(basePath)) {
            int lastSlashPos = absolutePath.lastIndexOf("/");
            if (lastSlashPos == -1) return absolutePath;
            return absolutePath.substring(lastSlashPos + 1);
        } else {
            return absolutePath.substring(basePath.length() + 1);
        }
    }

    //if currentDirPath is 'abc/def' and absolutePath is 'abc/def/ghi/jkl' then this returns 'ghi'
    //only looks upwards in the hierarchy - children are ignored
    private String relativeParent(String currentDirPath, String absolutePath) {
        // Trace for the example above: the last '/' cuts "abc/def/ghi/jkl" to "abc/def/ghi"; that
        // differs from "abc/def", so substring(8) returns "ghi".
        if (currentDirPath == null) return absolutePath; //No currentDirPath
        if (absolutePath.length() <= currentDirPath.length()) return null; //This is a root dir
        int lastSlashPos = absolutePath.lastIndexOf("/");
        if (lastSlashPos == -1) return null; //This is a top level dir
        String path = absolutePath.substring(0, lastSlashPos);
        if (path.equals(currentDirPath)) return null; //Is a direct child, has no parent
        return path.substring(currentDirPath.length() + 1);
    }


    /**
     * Only the outermost call on a thread calls sessionHook.beginSession; nested calls only raise
     * the counter. If beginning fails, endSession closes the session and rethrows that failure.
     */
    private void beginSession(File startPath) {
        if (sessionHook == null) {
            return;
        }

        // If this counter is not null, other methods are already inside a nested
        // session, so we can skip all session management.
        Integer depth = (Integer) nestingDepth.get();
        if (depth != null) {
            nestingDepth.set(depth.intValue() + 1);
            return;
        }

        nestingDepth.set(1);
        try {
            sessionHook.beginSession(startPath.getAbsoluteFile());
        } catch (Throwable th) {
            endSession(th);
        }
    }

    /**
     * Each beginSession must be paired with exactly one endSession on the same thread. Inner calls
     * only lower the counter. The outermost call may drain the pool, then ends the hook and
     * removes the counter in finally so the next session starts fresh. An error passed in always
     * wins over one raised while ending.
     */
    @SneakyThrows
    private void endSession(Throwable throwable) {
        if (sessionHook == null) {
            if (throwable != null) throw throwable;
            return;
        }

        // If there is no counter, no session is open, so we can skip all
        // session management.
        Integer depth = (Integer) nestingDepth.get();
        if (depth == null) {
            return;
        }

        // If the counter is greater than one, decrement and return; we're not the
        // outermost method.
        if (depth.intValue() > 1) {
            nestingDepth.set(depth.intValue() - 1);
            return;
        }

        try {
            if (taskPool != null) {
                if (this.flushOnError) {
                    taskPool.awaitCompletion();
                }
            }
            sessionHook.endSession();
        } catch (Throwable thrown) {
            // Only rethrow the session ending exception if no exception was thrown
            // during the process (which will have propagated out).
            if (throwable == null) {
                throw thrown;
            }
        } finally {
            nestingDepth.remove();
        }

        if (throwable != null) {
            throw throwable;
        }
    }


    /**
     * Runs inside a session and only records pending moves for constructs that move their
     * originals; the file is not sent here.
     */
    public void processFile(AssetSource construct, String assetId, File file, AssetStore assetStore, boolean copyFile, boolean deleteOriginal) throws FileSystemCompiler.ExTerminated {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        beginSession(file);
        try {
            if (construct.movesOriginal()) {
                List tree = FileListUtil.asList(new File[]{file});
                addPendingMoves(construct.pendingMoves(baseDir, tree));
            }
            endSession(null);
        } catch (Throwable th) {
            endSession(th);
        }
    }

    @SneakyThrows
    public void processFileWithMetadata(AssetSource construct, String remotePath, File file, AssetStore assetStore, ImportSpec importSpec, boolean copyFile, boolean deleteOriginal) {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        // The import target is copied from the construct before either branch, so archive and
        // single-file imports both use it.
        importSpec.setTarget(construct.importTarget());

        beginSession(file);
        try {
            // Archive constructs send the single file through the list path; other constructs get
            // the construct's MIME type and go through attemptFile with its retries.
            if (construct.isArchive()) {
                if (!construct.consumesContent()) {
                    throw new Exception("Archive requested but content consumption is disabled for construct '" + construct.getName() + "'");
                }
                processSingleInList(construct, remotePath, file, construct.contentUsage(), importSpec, assetStore, sessionHook, copyFile, deleteOriginal);
            } else {
                importSpec.setMimeType(construct.mimeType());
                attemptFile(construct, remotePath, file, importSpec, assetStore, sessionHook, copyFile, deleteOriginal);
            }

            endSession(null);
        } catch (Throwable th) {
            endSession(th);
        }
    }

    /**
     * Returns normally so the caller's loop makes another attempt. The ten-second pause is slept
     * in one-second steps, so stop takes effect within about a second. Once more than retryTimeout
     * has passed since startMillis, the failure is rethrown. At one day with ten-second pauses,
     * that is at most about 8,640 retries.
     */
    @SneakyThrows
    private void handleTransientFailure(AssetSource construct, String remotePath, Throwable th, long startMillis) {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        if (Clock.now() - startMillis > retryTimeout) {
            throw th; //Give up
        }
        //Keep trying
        notifyFileError(construct, remotePath, th);
        int sleepTime = 10000; //Sleep 10secs
        int sleeps = 0;
        while (sleeps < sleepTime) {
            if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
            Thread.sleep(1000);
            sleeps += 1000;
        }
        notifyFileRetry(construct, remotePath);
    }


    public void processFiles(AssetSource construct, List files, AssetStore assetStore, ImportSpec importSpec, boolean copyFile, boolean deleteOriginal) throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        // Uses the instance basePath as the remote path, so each file is stored under the base
        // directory's relative path.
        processFilesInBase(construct, basePath, files, assetStore, importSpec, copyFile, deleteOriginal);
    }

    /**
     * The basePath parameter shadows the field and is passed on as the remote path. An archive
     * construct sends the whole list as one import; otherwise files are attempted one by one,
     * stopping at the first that fails to settle.
     */
    public void processFilesInBase(AssetSource construct, String basePath, List files, AssetStore assetStore, ImportSpec importSpec, boolean copyFile, boolean deleteOriginal) throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        // An ImportSpec is created here only when the construct names a target; otherwise the
        // caller's spec, possibly null, is passed through unchanged.
        if (TextUtil.notEmpty(construct.importTarget())) {
            if (importSpec == null) importSpec = new ImportSpec();
            importSpec.setTarget(construct.importTarget());
        }
        if (construct.isArchive()) {
            attemptList(construct, basePath, files, construct.contentUsage(), importSpec, assetStore, sessionHook, copyFile, deleteOriginal);
        } else {
            for (int i = 0; i < files.size(); i++) {
                File file = (File) files.get(i);
                if (!attemptFile(construct, basePath, file, importSpec, assetStore, sessionHook, copyFile, deleteOriginal)){
                    return;
                }
            }
        }
    }

    /**
     * Wraps the stream so that writes are reported through an OutputProgressListener bound to this
     * compiler and the given session hook.
     */
    public ProgressOutputStream createOutputStream(OutputStream fos, SessionHook observant) {
        return new ProgressOutputStream(new OutputProgressListener(this, observant), fos, -1, false);
    }

    private ProgressSourceStream createFileReader(SourceStream fis, SessionHook observant) {
        return new ProgressSourceStream(new InputProgressListener(this, observant), fis,  false);
    }


    //When attempting sequential processing we can wait and retry
    private boolean attemptFile(AssetSource construct, String remotePath, File file, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean copyFile, boolean deleteOriginal) throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        // startTime is fixed before the first attempt, so retryTimeout limits the total time
        // across all retries. The loop exits only by returning or throwing.
        long startTime = Clock.now();
        boolean retry = true;
        while (retry) {
            try {
                return processFileOnce(construct, remotePath, file, importSpec, assetStore, observant, copyFile, deleteOriginal);
            } catch (TransientFailure ex) {
                handleTransientFailure(construct, remotePath, ex, startTime);
            } catch (TransientIOFailure ex) {
                handleTransientFailure(construct, remotePath, ex, startTime);
            }
        }
        return false;
    }

    //Processes a file or directory once; transient failures propagate to the caller
    private boolean processFileOnce(AssetSource construct, String remotePath, File file, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws TransientFailure, FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, CsumMismatchException, IOException, InterruptedException {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        boolean archive = false;
        if (PathNormalizer.isSymbolicLink(file)) { //Symbolic links are only descended into when archiveDirectories is set
            archive = archiveDirectories && file.isDirectory();
        } else if (file.isDirectory()) {
            archive = true;
        }
        if (archive) {
            File[] children = PathNormalizer.listFiles(file);
            if (ArrayUtil.length(children) > 0) { //Has children, process them
                for (int i = 0; i < children.length; i++) {
                    File subfile = children[i];
                    // The child remote path joins the platform separator; for example "in" and
                    // "a.txt" give "in/a.txt" on Unix.
                    if (!attemptFile(construct, remotePath + fileSeparator + subfile.getName(), subfile, importSpec, assetStore, observant, additive, deleteOriginal)) {
                        return false;
                    }
                }
            } else { //Assume this is a new or empty directory
                dispatchFile(construct, remotePath, file, importSpec, assetStore, observant, additive, deleteOriginal);
            }
        } else {
            String absolutePath = PathNormalizer.absolutePath(file);
            long fileSize = PathNormalizer.size(file);
            notifyFileStarted(construct, absolutePath, fileSize);
            if (construct.accepts(this, file)) {
                // A false result here travels up through every recursive level and stops the
                // remaining siblings.
                if (!waitUntilSettled(construct, file)) { //Wait for the file to stop changing
                    return false;
                }
                // Setters are applied to the object returned by copy(), not to the spec that was
                // passed in, so each file carries its own path, time, size and PathSpec.
                importSpec = buildMetadata(importSpec, file);
                dispatchFile(construct, remotePath, file, importSpec, assetStore, observant, additive, deleteOriginal);

            } else {
                // A rejected file is reported as finished, and the observer is told through
                // progress(0, 1, 0) to expect no bytes for it.
                notifyFileFinished(construct, absolutePath, fileSize); //file skipped
                if (observant != null) observant.progress(0, 1, 0);
            }
        }
        return true;
    }

    /**
     * Inline delivery lets transient failures reach the retry loop in attemptFile; with a pool,
     * the task is only queued and this method returns at once.
     */
    private void dispatchFile(AssetSource construct, String remotePath, File file, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean copyFile, boolean deleteOriginal) throws TransientFailure, ServerClient.ExNotConnected, CsumMismatchException, IOException {
        if (taskPool != null) {
            taskPool.submit(new FileDeliveryTask(this, construct, remotePath, importSpec, file, assetStore, observant, copyFile, deleteOriginal));
        } else {
            deliverFile(construct, remotePath, importSpec, file, assetStore, observant, copyFile, deleteOriginal);
        }
    }

    private ImportSpec buildMetadata(ImportSpec importSpec, File file) {
        ImportSpec cloned = importSpec.copy();
        //set file name, timestamp, size and PathSpec
        cloned.setPath(PathNormalizer.absolutePath(file));
        cloned.setLastModified(new Date(PathNormalizer.lastModified(file)));
        cloned.setSize(PathNormalizer.size(file));
        cloned.setPathSpec(new PathSpec(file));
        return cloned;
    }

    /**
     * A negative size in the spec marks the content length as unknown. If the store reports the
     * file as not sent, it is announced as finished and the observer expects no bytes. A sent file
     * is counted and announced as done here only when its length is unknown, the construct is
     * immediate, or the construct does not consume content.
     */
    public boolean deliverFile(AssetSource construct, String remotePath, ImportSpec importSpec, File fileToImport, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws TransientFailure, ServerClient.ExNotConnected, CsumMismatchException, IOException {
        String absolutePath = PathNormalizer.absolutePath(fileToImport);
        long fileSize = PathNormalizer.size(fileToImport);

        String relativePath = toRelativePath(remotePath);
        boolean indeterminateContentLengthAllowed = importSpec.getSize() < 0;
        boolean done = assetStore.store(construct, relativePath, importSpec, new FileStoreCallback(this, baseDir, fileToImport, construct, absolutePath, fileSize, additive, observant, deleteOriginal, remotePath));
        if (!done) { //File was not sent
            notifyFileFinished(construct, absolutePath, fileSize); //post importing file skipped message
            if (observant != null) { //Alert observers not to expect any more bytes
                observant.progress(0, 1, 0);
            }
        } else if (indeterminateContentLengthAllowed || construct.isImmediate() || !construct.consumesContent()) {
            incrementCompletedCount();
            notifyFileDone(construct, absolutePath, fileSize);
        }
        // Whether or not the file was sent, the observer is told that one item was handled.
        if (observant != null) {
            observant.progress(1, 0, 0);
        }
        return done;
    }


    /**
     * Wraps one file in a one-element list so that it takes the archive retry and delivery path.
     */
    private boolean processSingleInList(AssetSource construct, String remotePath, File file, int contentUsage, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws ServerClient.ExNotConnected, CsumMismatchException, IOException {
        List files = new ArrayList(1);
        files.add(file);
        return attemptList(construct, remotePath, files, contentUsage, importSpec, assetStore, observant, additive, deleteOriginal);
    }

    private boolean attemptList(AssetSource construct, String remotePath, List files, int contentUsage, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws ServerClient.ExNotConnected, CsumMismatchException, IOException {
        // Same retry pattern as attemptFile: one start time covers all attempts, and the loop ends
        // only by returning or throwing.
        long startTime = Clock.now();
        boolean retry = true;
        while (retry) {
            try {
                return processListOnce(construct, remotePath, files, contentUsage, importSpec, assetStore, observant, additive, deleteOriginal);
            } catch (TransientFailure ex) {
                handleTransientFailure(construct, remotePath, ex, startTime);
            } catch (TransientIOFailure ex) {
                handleTransientFailure(construct, remotePath, ex, startTime);
            }
        }
        return false;
    }

    /**
     * Unlike buildMetadata, this sets fields on the spec that was passed in. Construct default
     * metadata is used only when the spec has none.
     */
    private boolean processListOnce(AssetSource construct, String remotePath, List files, int contentUsage, ImportSpec importSpec, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws TransientFailure, ServerClient.ExNotConnected, CsumMismatchException, IOException {
        if (importSpec == null) {
            importSpec = new ImportSpec();
        }
        //extract last modified date from list
        long lastMod = -1;
        for (int i = 0; i < files.size(); i++) {
            lastMod = latestModified((File) files.get(i), lastMod);
        }

        String mimeType = construct.archiveType().mimeType();
        importSpec.setMimeType(mimeType);
        importSpec.setLastModified(new Date(lastMod));
        if (construct.defaultMetadata() != null) {
            if (importSpec.getMetadata() == null) importSpec.setMetadata(construct.defaultMetadata());
        }
        if (taskPool != null) {
            taskPool.submit(new ListDeliveryTask(this, construct, remotePath, importSpec, files, contentUsage, assetStore, observant, additive, deleteOriginal));
        } else {
            deliverList(construct, remotePath, importSpec, files, contentUsage, assetStore, observant, additive, deleteOriginal);
        }
        return true;
    }

    /**
     * The callback is given the first file's absolute path as the import file name, and the store
     * path is the remote path made relative to basePath.
     */
    public void deliverList(AssetSource construct, String remotePath, ImportSpec importSpec, List files, int contentUsage, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) throws TransientFailure, ServerClient.ExNotConnected, CsumMismatchException, IOException {
        String relativePath = toRelativePath(remotePath);
        String mimeType = importSpec.getMimeType();
        String importFilename = PathNormalizer.absolutePath(PathNormalizer.firstFile(files));
        assetStore.store(construct, relativePath, importSpec, new ListStoreCallback(this, baseDir, files, construct, contentUsage, importFilename, observant, mimeType));
    }


    /**
     * Returns the newest modification time among the incoming lastMod, the file itself and its
     * whole subtree. For example, with lastMod -1, a directory at 100 and a child at 200, the
     * result is 200.
     */
    private static long latestModified(File file, long lastMod) {
        long fileLastMod = PathNormalizer.lastModified(file);
        if (fileLastMod > lastMod) lastMod = fileLastMod;
        if (file.isDirectory()) {
            File[] files = PathNormalizer.listFiles(file);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    fileLastMod = latestModified(files[i], lastMod);
                    if (fileLastMod > lastMod) lastMod = fileLastMod;
                }
            }
        }
        return lastMod;
    }

    /**
     * While the compiler is running, a missing or unreadable file is reported as queued and
     * skipped. Directories recurse with their name added to currentDir, and archiveDir is passed
     * only at the top level; children receive null. For example, currentDir null and a directory
     * "in" holding "a.txt" produce the entry "in/a.txt".
     */
    public void writeArchiveEntry(AssetSource construct, SessionHook observant, ArchiveWriter archive, String currentDir, File currentFile, String archiveDir) throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, IOException {
        if (isRunning() && (!PathNormalizer.exists(currentFile) || !currentFile.canRead())) {
            notifyFileQueued(construct, PathNormalizer.absolutePath(currentFile));
            return;
        }
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
        if (currentFile.isDirectory()) {
            String subCurrentDir = currentDir == null ? currentFile.getName() : currentDir + "/" + currentFile.getName();
            File[] files = PathNormalizer.listFiles(currentFile);

            if (ArrayUtil.length(files) > 0) {
                for (int i = 0; i < files.length; i++) {
                    writeArchiveEntry(construct, observant, archive, subCurrentDir, files[i], null);
                }
            } else {
                // An empty directory is written as "name/" only when the construct includes empty
                // directories; otherwise it leaves no trace in the archive.
                if (construct.includesEmptyDirectories()) {
                    String dirName = subCurrentDir + "/";
                    String absolutePath = PathNormalizer.absolutePath(currentFile);
                    long fileSize = currentFile.isFile() ? PathNormalizer.size(currentFile) : 0;
                    notifyFileProgress(construct, absolutePath, fileSize);
                    //empty dir, just write as required
                    archive.addDirectory(dirName);
                    notifyFileDone(construct, absolutePath, fileSize);
                    if (observant != null) {
                        observant.progress(1, 0, 0);
                    }
                }
            }

        } else {
            String subCurrentDir = currentDir == null ? currentFile.getName() : currentDir + "/" + currentFile.getName();
            String absolutePath = PathNormalizer.absolutePath(currentFile);
            long fileSize = currentFile.isFile() ? PathNormalizer.size(currentFile) : 0;
            notifyFileProgress(construct, absolutePath, fileSize);
            // The source stream is closed in finally even if adding the entry fails; done is then
            // not reported for that file.
            FileSourceStream fis = new FileSourceStream(currentFile);
            try {
                ProgressSourceStream reader = createFileReader(fis, observant);
                archive.addEntry(archiveDir, subCurrentDir, reader);
            } finally {
                fis.close();
            }
            notifyFileDone(construct, absolutePath, fileSize);
            if (observant != null) {
                observant.progress(1, 0, 0);
            }
        }
    }

    /**
     * Waits depth-first on the given node and then on every descendant, returning false at the
     * first one that does not settle in time.
     */
    public boolean processTree(AssetSource construct, File baseDir) throws FileSystemCompiler.ExTerminated, InterruptedException {
        if (!waitUntilSettled(construct, baseDir)) { //Wait for the file to stop changing
            return false;
        }
        if (baseDir.isDirectory()) {
            File[] files = PathNormalizer.listFiles(baseDir);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!processTree(construct, files[i])){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * With quietPeriod at 30,000 ms, a file modified 40 s ago passes at once. One modified 5 s ago
     * is rechecked every second until it ages past the quiet period, or until maxWait of 600,000
     * ms (600 sleeps) runs out. A time more than one quiet period in the future can never age out
     * this way, so it goes to waitUntilStable.
     */
    public boolean waitUntilSettled(AssetSource construct, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        if (maxWait == 0 || quietPeriod == 0) return true; //timeout checking disabled
        long waitedTime = 0;
        long sleepDuration = 1000;
        long currentTime = Clock.now();
        if (currentTime - PathNormalizer.lastModified(file) >= quietPeriod) {//unchanged for quiet period
            return true;
        }
        if (PathNormalizer.lastModified(file) > currentTime + quietPeriod) {//modified in the future
            return waitUntilStable(construct, file);

        }
        // waitedTime counts milliseconds slept, not wall-clock time.
        while (waitedTime < maxWait) {
            notifyFileSkipped(construct, PathNormalizer.absolutePath(file), PathNormalizer.size(file));
            Thread.sleep(sleepDuration);
            if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
            waitedTime += sleepDuration;
            if (Clock.now() - PathNormalizer.lastModified(file) >= quietPeriod) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the modification time across whole quiet-period windows, so stability means no
     * change rather than age. With 30,000 and 600,000 ms, it checks at most 20 windows before
     * returning false.
     */
    private boolean waitUntilStable(AssetSource construct, File file) throws FileSystemCompiler.ExTerminated, InterruptedException {
        long waitedTime = 0;
        long lastMod = PathNormalizer.lastModified(file);
        long sleepDuration = 1000;
        while (waitedTime < maxWait) { //wait up to maxWait for file to become stable
            long sleptTime = 0;
            while (sleptTime < quietPeriod) {
                notifyFileSkipped(construct, PathNormalizer.absolutePath(file), PathNormalizer.size(file));
                Thread.sleep(sleepDuration);
                if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
                sleptTime += sleepDuration;
            }
            long currentMod = PathNormalizer.lastModified(file);
            if (currentMod == lastMod) return true;
            lastMod = currentMod;
            waitedTime += quietPeriod;
        }
        return false;
    }

    public void setQuietPeriod(long quietPeriod) {
        this.quietPeriod = quietPeriod;
    }

    /**
     * Shuts the pool down even if waiting fails; after this call the pool cannot take more tasks.
     */
    public void drainTasks() {
        if (taskPool == null) return;
        try {
            taskPool.awaitCompletion();
        }
        finally {
            taskPool.shutdown();
        }
    }

    /**
     * The concatenated list replaces the field. At 5,000 entries or more, the first 1,000 are
     * processed at once so the list stays bounded.
     */
    public void addPendingMoves(List pendingMoves) throws IOException {
        if (CollectionUtil.isEmpty(pendingMoves))
            return;

        this.pendingMoves = CollectionUtil.concat(this.pendingMoves, pendingMoves);
        if (!this.pendingMoves.isEmpty() && this.pendingMoves.size() >= 5000) {
            System.out.println("FCP: Files awaiting move have reached purge threshold (5000). Moving first 1000 files.");
            movePendingFiles(1000);
        }
    }

    /**
     * Long.MAX_VALUE processes every entry, and clear in finally empties the list even if a
     * directory deletion throws.
     */
    public void flushPendingMoves() throws IOException {
        try {
            movePendingFiles(Long.MAX_VALUE);
        }
        finally {
            pendingMoves.clear();
        }
    }

    /**
     * Visits entries from the front. For each complete and moved entry, it deletes the parent
     * directory when that directory is empty and is not baseDir. Every visited entry is removed
     * whether or not anything was deleted. Synchronized because the iterator removes from the
     * shared list.
     */
    public synchronized void movePendingFiles(long moveCount) throws IOException {
        if (CollectionUtil.isEmpty(pendingMoves)) return;
        long counter = 0;
        for (Iterator itr = pendingMoves.iterator(); itr.hasNext();) {
            PendingMove move = (PendingMove) itr.next();
            counter++;
            if (move != null && move.isComplete() && move.isMoved()) {
                String absPath = move.getFile().getParent();
                if (!TextUtil.equal(absPath, baseDir.getAbsolutePath())) { // skip if baseDir
                    File parentDir = new File(absPath);
                    File[] files = parentDir.listFiles();
                    // if containing dir of pending file is empty, delete
                    if(parentDir.isDirectory() && files.length == 0) {
                        PathNormalizer.deleteDirectory(baseDir, parentDir, false, null);
                    }
                }
            }
            itr.remove();
            // The counter rises before this check, so exactly moveCount entries are removed, or
            // all of them if fewer remain; moveCount 1000 stops right after removing the 1,000th.
            if(counter >= moveCount) return;
        }
    }


    public void setDeleteEmptyDirs(boolean deleteEmptyDirs) {
        this.deleteEmptyDirs = deleteEmptyDirs;
    }

    /**
     * Thrown when the compiler has been stopped.
     */
    public static class ExTerminated extends Exception {
        public ExTerminated() {
            super("File system compiler stopped");
        }
    }
}
