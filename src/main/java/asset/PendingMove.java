package asset;

import java.io.File;

/**
 * A file a construct moved away from the import folder, and where it went.
 */
public class PendingMove {
    private File file;
    private File target;

    public PendingMove(File file, File target) {
        this.file = file;
        this.target = target;
    }

    public File getFile() { return file; }

    /**
     * The original is gone from the import folder.
     */
    public boolean isComplete() { return !PathNormalizer.exists(file); }

    /**
     * The file is at its target.
     */
    public boolean isMoved() { return target.exists(); }
}
