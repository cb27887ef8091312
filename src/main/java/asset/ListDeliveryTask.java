/*
 * Wraps one compiler.deliverList call as a Runnable so a list of files can be delivered on another
 * thread. The constructor captures every argument, and run hands them over unchanged. Any
 * Throwable, errors included, is caught and passed to notifyFileError together with the construct
 * and remote path, so nothing propagates out of run.
 */
package asset;

import arc.file.matching.FileSystemCompiler;

import java.util.List;

/**
 * Delivers a list of files as one archive on a pool thread. A failure is reported to the
 * compiler's listeners.
 */
public class ListDeliveryTask implements Runnable {
    private FileSystemCompiler compiler;
    private AssetSource construct;
    private String remotePath;
    private ImportSpec importSpec;
    private List files;
    private int contentUsage;
    private AssetStore assetStore;
    private SessionHook observant;
    private boolean additive;
    private boolean deleteOriginal;

    public ListDeliveryTask(FileSystemCompiler compiler, AssetSource construct, String remotePath, ImportSpec importSpec,
            List files, int contentUsage, AssetStore assetStore, SessionHook observant, boolean additive,
            boolean deleteOriginal) {
        this.compiler = compiler;
        this.construct = construct;
        this.remotePath = remotePath;
        this.importSpec = importSpec;
        this.files = files;
        this.contentUsage = contentUsage;
        this.assetStore = assetStore;
        this.observant = observant;
        this.additive = additive;
        this.deleteOriginal = deleteOriginal;
    }

    @Override
    public void run() {
        try {
            // The arguments go over in the order the constructor took them, and run keeps no state
            // of its own, so calling it twice delivers the same list twice.
            compiler.deliverList(construct, remotePath, importSpec, files, contentUsage, assetStore, observant, additive, deleteOriginal);
        } catch (Throwable thrown) {
            compiler.notifyFileError(construct, remotePath, thrown);
        }
    }
}
