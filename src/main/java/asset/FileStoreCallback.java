package asset;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The content of one imported file, written through the compiler's progress count. Once stored,
 * the file is counted done, and deleted when the import deletes originals, or else moved when its
 * construct moves originals.
 */
public class FileStoreCallback extends StoreCallback {
    private FileSystemCompiler compiler;
    private File baseDir;
    private File file;
    private AssetSource construct;
    private String absolutePath;
    private long fileSize;
    private SessionHook observant;
    private boolean deleteOriginal;
    private boolean written;

    public FileStoreCallback(FileSystemCompiler compiler, File baseDir, File file, AssetSource construct, String absolutePath,
            long fileSize, boolean additive, SessionHook observant, boolean deleteOriginal, String remotePath) {
        super(file);
        this.compiler = compiler;
        this.baseDir = baseDir;
        this.file = file;
        this.construct = construct;
        this.absolutePath = absolutePath;
        this.fileSize = fileSize;
        this.observant = observant;
        this.deleteOriginal = deleteOriginal;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        OutputStream progress = compiler.createOutputStream(out, observant);
        Files.copy(file.toPath(), progress);
        progress.close();
        written = true;
    }

    /**
     * Counts the file done when its content went to the server; the compiler itself counts
     * immediate constructs and content it does not send.
     */
    @Override
    public void stored() throws IOException {
        if (written && !construct.isImmediate()) {
            compiler.incrementCompletedCount();
            compiler.notifyFileDone(construct, absolutePath, fileSize);
        }
        if (deleteOriginal) {
            file.delete();
        } else if (construct.movesOriginal()) {
            construct.moveOriginals(baseDir, FileListUtil.asList(new File[]{file}));
        }
    }
}
