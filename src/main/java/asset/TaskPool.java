package asset;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a fixed number of threads named after the pool. A failure that a task lets
 * through goes to the listener.
 */
public class TaskPool {
    private ExecutorService executor;
    private CompilerPoolListener listener;
    private int pending;

    public TaskPool(String name, int threadCount, CompilerPoolListener listener) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(threadCount, r -> new Thread(r, name + "-" + count.incrementAndGet()));
        this.listener = listener;
    }

    public synchronized void submit(Runnable task) {
        pending++;
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable thrown) {
                listener.taskFailed(thrown);
            } finally {
                finished(1);
            }
        });
    }

    private synchronized void finished(int tasks) {
        pending -= tasks;
        notifyAll();
    }

    /**
     * Waits until every submitted task has run. An interrupt ends the wait early, with the
     * thread's interrupt flag set again.
     */
    public synchronized void awaitCompletion() {
        try {
            while (pending > 0) {
                wait();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drops the tasks not yet started and interrupts those running.
     */
    public void shutdown() {
        finished(executor.shutdownNow().size());
    }
}
