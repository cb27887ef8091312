package asset;

import arc.file.matching.FileSystemCompiler;

/**
 * Passes the bytes a compiler transfers on to its listeners and to the session hook.
 */
public class InputProgressListener {
    private FileSystemCompiler compiler;
    private SessionHook hook;

    public InputProgressListener(FileSystemCompiler compiler, SessionHook hook) {
        this.compiler = compiler;
        this.hook = hook;
    }

    public void transferred(long bytes) {
        compiler.notifyBytes(bytes);
        if (hook != null) {
            hook.progress(0, 0, (int) bytes);
        }
    }
}
