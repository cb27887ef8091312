package arc.utils;

/**
 * Checks made by long-running work on the thread that runs it.
 */
public class Task {

    /**
     * Throws InterruptedException, clearing the flag, when the current thread has been asked to
     * stop.
     */
    public static void checkAbort() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("Task aborted");
        }
    }
}
