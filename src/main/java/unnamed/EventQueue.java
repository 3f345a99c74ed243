/*
 * Runs QueueTask objects one at a time on a worker thread that the constructor starts, taking them
 * from a Vector kept in descending priority order. enqueue inserts or moves a task while holding
 * the Vector's monitor, then wakes the worker through lock. stop clears pending tasks and clears
 * running while holding lock, so the worker wakes up and leaves its loop.
 */
package unnamed;

import java.util.Vector;

public final class EventQueue implements Runnable {

    private final Object lock;
    private final Vector queue;
    private final int maxSize,
            timeout;
    private boolean running;

    public EventQueue(int maxSize, int timeout) {
        this.maxSize = maxSize;
        this.timeout = timeout;
        lock = new Object();
        queue = new Vector();
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final QueueTask requestThumbnail(FileEntry owner, String fileName, ImageCallback vis, int priority) {
        return new QueueTask(this, owner, fileName, vis, priority);
    }

    public final void clearQueue() {
        queue.removeAllElements();
    }

    public final void stop() {
        queue.removeAllElements();
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }

    public final void run() {
        for (; running;) {
            QueueTask task = null;
            // Get the next available task
            synchronized (queue) {
                if (queue.size() > 0) {
                    task = (QueueTask) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            if (task != null) {
                // A task runs only when bit 0x20 of its priority is set. A task without that bit
                // is removed and skipped.
                if ((task.priority & 0x20) == 32) {
                    task.execute();
                    continue;
                }
                if (running && (task.priority & 0x20) > 0) {
                    task.execute();
                }
                continue;
            }
            synchronized (lock) {
                // Checking running and emptiness again while holding lock pairs with the notifyAll
                // in enqueue and stop, so a wake-up sent after this check cannot be missed.
                if (running && queue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }
            }
        }
        queue.removeAllElements();
    }

    static int getMaxSize(EventQueue eventQueue) {
        return eventQueue.maxSize;
    }

    static int getTimeout(EventQueue eventQueue) {
        return eventQueue.timeout;
    }

    /**
     * Ignores null and cancelled tasks. A task goes in before the first element with a strictly
     * lower priority, so tasks of equal priority stay first in, first out. With priorities [5, 3,
     * 1], a new task of priority 3 lands at index 2. A task already in the queue is moved, not
     * duplicated.
     */
    static void enqueue(EventQueue eventQueue, QueueTask task) {
        EventQueue queue = eventQueue;
        if (task != null && !task.cancelled) {
            int priority = task.priority;
            int oldIndex = -1;
            int priorityIndex = -1;
            // inserts ordered by priority
            synchronized (queue.queue) {
                int queueSize = queue.queue.size();
                for (int i = 0; i < queueSize; i++) {
                    QueueTask elem = (QueueTask) queue.queue.elementAt(i);
                    if (elem == task) {
                        oldIndex = i;
                    }
                    if (priorityIndex == -1 && priority > elem.priority) {
                        priorityIndex = i;
                    }
                }
                if (priorityIndex == -1) {
                    priorityIndex = queueSize;
                }
                // Example: for queue [A5, B3, T5], enqueuing T again inserts it at index 1, which
                // pushes the old copy from index 2 to 3; that copy is then removed, leaving [A5,
                // T5, B3].
                if (priorityIndex != oldIndex) {
                    queue.queue.insertElementAt(task, priorityIndex);
                    if (oldIndex != -1) {
                        // The insertion before the old entry shifts it one place further
                        if (priorityIndex <= oldIndex) {
                            oldIndex++;
                        }
                        queue.queue.removeElementAt(oldIndex);
                    }
                }
            }
            synchronized (queue.lock) {
                queue.lock.notifyAll();
            }
        }
    }
}
