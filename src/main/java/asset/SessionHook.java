package asset;

import java.io.File;

/**
 * Told when a compile session begins and ends, and of its progress.
 */
public interface SessionHook {
    void beginSession(File startPath) throws Exception;

    void endSession() throws Exception;

    /**
     * @param done files done
     * @param skipped files skipped
     * @param bytes bytes transferred
     */
    void progress(int done, int skipped, int bytes);
}
