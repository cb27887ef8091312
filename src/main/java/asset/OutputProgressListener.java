package asset;

import arc.file.matching.FileSystemCompiler;

/**
 * The progress of bytes written; the same as InputProgressListener for the other direction.
 */
public class OutputProgressListener extends InputProgressListener {

    public OutputProgressListener(FileSystemCompiler compiler, SessionHook hook) {
        super(compiler, hook);
    }
}
