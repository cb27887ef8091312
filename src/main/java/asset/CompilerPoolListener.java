package asset;

import arc.file.matching.FileSystemCompiler;

/**
 * Reports to the compiler's listeners a failure that escaped a pool task.
 */
public class CompilerPoolListener {
    private FileSystemCompiler compiler;

    public CompilerPoolListener(FileSystemCompiler compiler) {
        this.compiler = compiler;
    }

    public void taskFailed(Throwable thrown) {
        compiler.notifyFileError(null, null, thrown);
    }
}
