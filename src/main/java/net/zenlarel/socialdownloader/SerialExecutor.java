/*
 * Runs submitted tasks one at a time, in the order they arrive, on a single pooled thread. Each
 * task is wrapped so that when it finishes or throws, it hands the next queued task to the pool.
 * The active field holds the running wrapper and is null when idle. Both methods synchronize on
 * the instance, so the queue and active stay consistent.
 */
package net.zenlarel.socialdownloader;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor {
    private Queue<Runnable> taskQueue = new LinkedList<>();
    private Runnable active = null;
    private Executor executor;

    public SerialExecutor() {
        this.executor = Executors.newFixedThreadPool(1);
    }

    public synchronized void execute(final Runnable command) {
        this.taskQueue.offer(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    SerialExecutor.this.scheduleNext();
                }
            }
        });
        if (this.active == null) {
            this.scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((this.active = this.taskQueue.poll()) != null) {
            this.executor.execute(this.active);
        }
    }
}
