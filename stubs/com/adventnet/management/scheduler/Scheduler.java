// Stand-in for the host platform class com.adventnet.management.scheduler.Scheduler: not the vendor code. Named schedulers (kept in memory) whose worker threads run Runnables at their wall-clock time.
package com.adventnet.management.scheduler;

import com.adventnet.nms.util.NmsLogMgr;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.PriorityQueue;

public class Scheduler {

    private static final Hashtable<String, Scheduler> SCHEDULERS = new Hashtable<>();
    private static final long IDLE_MILLIS = 60000L;
    private static long seq = 0;

    private final String name;
    private final int maxThreads;
    private final PriorityQueue<long[]> order = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
    private final Hashtable<Long, Runnable> tasks = new Hashtable<>();
    private boolean started = false;
    private int live = 0;
    private int waiting = 0;

    private Scheduler(String name, int threads) {
        this.name = name;
        this.maxThreads = Math.max(1, threads);
    }

    /** The scheduler registered under name, created (not started) when new. */
    public static Scheduler createScheduler(String name, int threads) {
        synchronized (SCHEDULERS) {
            Scheduler s = SCHEDULERS.get(name);
            if (s == null) {
                s = new Scheduler(name, threads);
                SCHEDULERS.put(name, s);
            }
            return s;
        }
    }

    public synchronized void start() {
        started = true;
        wakeWorkers();
    }

    /** Runs task once at atMillis (epoch millis); past times run as soon as a worker is free. */
    public synchronized void scheduleTask(Runnable task, long atMillis) {
        if (task == null) {
            return;
        }
        long id;
        synchronized (Scheduler.class) {
            id = ++seq;
        }
        tasks.put(id, task);
        order.add(new long[] {atMillis, id});
        wakeWorkers();
    }

    /** Cancels every queued (not yet started) run of task. */
    public synchronized void removeTask(Runnable task) {
        Iterator<long[]> it = order.iterator();
        while (it.hasNext()) {
            long[] e = it.next();
            if (tasks.get(e[1]) == task) {
                it.remove();
                tasks.remove(e[1]);
            }
        }
        notifyAll();
    }

    private void wakeWorkers() {
        notifyAll();
        if (started && waiting == 0 && live < maxThreads && !order.isEmpty()) {
            live++;
            Thread t = new Thread(this::work, name + "-" + live);
            t.setDaemon(true);
            t.start();
        }
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                long idleSince = System.currentTimeMillis();
                while (true) {
                    long now = System.currentTimeMillis();
                    long[] head = order.peek();
                    long wait;
                    if (head != null && head[0] <= now) {
                        order.poll();
                        task = tasks.remove(head[1]);
                        break;
                    }
                    if (head == null) {
                        wait = idleSince + IDLE_MILLIS - now;
                        if (wait <= 0) {
                            live--;
                            return;
                        }
                    } else {
                        idleSince = now;
                        wait = head[0] - now;
                    }
                    waiting++;
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        live--;
                        waiting--;
                        return;
                    }
                    waiting--;
                }
                if (!order.isEmpty() && waiting == 0) {
                    wakeWorkers();
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                NmsLogMgr.MISCERR.fail("Scheduler " + name + ": task failed", t);
            }
        }
    }
}
