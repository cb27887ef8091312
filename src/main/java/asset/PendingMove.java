package asset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file a construct moves away from the import folder once it is stored, and where it goes.
 */
public class PendingMove {
    private File file;
    private File target;

    public PendingMove(File file, File target) {
        this.file = file;
        this.target = target;
    }

    public File getFile() { return file; }

    public void move() throws IOException {
        target.getParentFile().mkdirs();
        Files.move(file.toPath(), target.toPath());
    }

    /**
     * The original is gone from the import folder.
     */
    public boolean isComplete() { return !PathNormalizer.exists(file); }

    /**
     * The file is at its target.
     */
    public boolean isMoved() { return target.exists(); }
}
