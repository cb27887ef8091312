/*
 * Captures everything one delivery needs at construction and, when run, passes it unchanged to the
 * compiler's deliverFile, so the pool thread running the task does the work. Any Throwable, errors
 * included, is caught and handed to notifyFileError with the construct and remote path. As a
 * result nothing propagates out of run.
 */
package asset;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Delivers one file on a pool thread. A failure is reported to the compiler's listeners.
 */
public class FileDeliveryTask implements Runnable {
    private FileSystemCompiler compiler;
    private AssetSource construct;
    private String remotePath;
    private ImportSpec importSpec;
    private File file;
    private AssetStore assetStore;
    private SessionHook observant;
    private boolean additive;
    private boolean deleteOriginal;

    public FileDeliveryTask(FileSystemCompiler compiler, AssetSource construct, String remotePath, ImportSpec importSpec,
            File file, AssetStore assetStore, SessionHook observant, boolean additive, boolean deleteOriginal) {
        this.compiler = compiler;
        this.construct = construct;
        this.remotePath = remotePath;
        this.importSpec = importSpec;
        this.file = file;
        this.assetStore = assetStore;
        this.observant = observant;
        this.additive = additive;
        this.deleteOriginal = deleteOriginal;
    }

    @Override
    public void run() {
        try {
            compiler.deliverFile(construct, remotePath, importSpec, file, assetStore, observant, additive, deleteOriginal);
        } catch (Throwable thrown) {
            // The failure is only reported; no retry is attempted here.
            compiler.notifyFileError(construct, remotePath, thrown);
        }
    }
}
