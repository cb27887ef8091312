package asset;

import java.io.File;

/**
 * Walks entries one at a time: current shows the entry, next takes it and skip passes it by.
 */
public interface FileWalker {
    boolean hasNext();

    File current();

    File next();

    void skip();
}
