package com.me.opmanager.extranet.utils.server.buffer;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * FIFO of Serializable objects kept in a directory, so it survives a restart. Thread-safe.
 * On disk: files "n.buf" (n = 1, 2, ... in FIFO order), each a serialized java.util.Vector holding
 * one object (NormalBuffer) or up to the batch size objects (BatchBuffer). A file is written as
 * "n.tmp" and then renamed. A missing or unreadable file is skipped (and an unreadable one renamed "n.bad").
 */
public abstract class Buffer {

    private static final Hashtable openBuffers = new Hashtable();

    private final File dir;
    private final int objectsPerFile;
    private LinkedList<Long> files = new LinkedList<Long>();
    private long lastFile = 0;
    private boolean closed = false;

    protected Buffer(String dir, int objectsPerFile) {
        this.dir = new File(dir).getAbsoluteFile();
        this.objectsPerFile = Math.max(1, objectsPerFile);
        resetFileCounts();
    }

    /**
     * The open buffer of the directory, or a new one: a BatchBuffer of batchSize objects per file when type is 1,
     * else a NormalBuffer (one object per file). A closed buffer is replaced by a new one on the same files.
     */
    public static Buffer createBuffer(String dir, int batchSize, int type) {
        String key = new File(dir).getAbsolutePath();
        synchronized (openBuffers) {
            Buffer buffer = (Buffer) openBuffers.get(key);
            if (buffer == null) {
                buffer = type == 1 ? new BatchBuffer(dir, batchSize) : new NormalBuffer(dir);
                openBuffers.put(key, buffer);
            }
            return buffer;
        }
    }

    /** 1 BatchBuffer, 0 NormalBuffer. */
    public abstract int getType();

    /** Re-reads the file list and the file counter from the directory. */
    public synchronized void resetFileCounts() {
        LinkedList<Long> found = new LinkedList<Long>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".tmp")) {
                    new File(dir, name).delete();
                } else if (name.endsWith(".buf")) {
                    try {
                        found.add(Long.valueOf(name.substring(0, name.length() - 4)));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        Collections.sort(found);
        files = found;
        lastFile = found.isEmpty() ? 0 : found.getLast();
    }

    public synchronized boolean isEmpty() {
        return closed || files.isEmpty();
    }

    /** Appends the object; true when it is stored on disk. */
    public synchronized boolean add(Object object) {
        if (closed || !(object instanceof Serializable)) {
            DistributedLogManager.DISTERR.fail("Buffer " + dir + (closed ? " is closed" : ": object not serializable " + object), null);
            return false;
        }
        try {
            if (!files.isEmpty() && objectsPerFile > 1) {
                long last = files.getLast();
                Vector objects = read(last);
                if (objects != null && objects.size() < objectsPerFile) {
                    objects.add(object);
                    write(last, objects);
                    return true;
                }
            }
            Vector objects = new Vector();
            objects.add(object);
            write(lastFile + 1, objects);
            lastFile++;
            files.add(lastFile);
            return true;
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to store data in the buffer " + dir, e);
            return false;
        }
    }

    /** The first object, not removed; null when empty. */
    public synchronized Object peek() {
        Vector objects = head();
        return objects == null ? null : objects.get(0);
    }

    /** Removes and returns the first object; null when empty. */
    public synchronized Object get() {
        Vector objects = head();
        if (objects == null) {
            return null;
        }
        Object first = objects.get(0);
        removeFirst(objects);
        return first;
    }

    /** Removes the first object (after a peek). */
    public synchronized void deleteFirst() {
        Vector objects = head();
        if (objects != null) {
            removeFirst(objects);
        }
    }

    /** Closes the buffer; the files stay for the next createBuffer on the directory. */
    public void close() {
        synchronized (openBuffers) {
            synchronized (this) {
                closed = true;
            }
            if (openBuffers.get(dir.getPath()) == this) {
                openBuffers.remove(dir.getPath());
            }
        }
    }

    /** Contents of the first readable file, dropping missing and unreadable ones; null when empty. */
    private Vector head() {
        while (!closed && !files.isEmpty()) {
            long number = files.getFirst();
            Vector objects = read(number);
            if (objects != null && !objects.isEmpty()) {
                return objects;
            }
            files.removeFirst();
            File file = file(number, ".buf");
            if (file.exists()) {
                file.renameTo(file(number, ".bad"));
            }
        }
        return null;
    }

    private void removeFirst(Vector objects) {
        long number = files.getFirst();
        objects.remove(0);
        try {
            if (objects.isEmpty()) {
                files.removeFirst();
                Files.deleteIfExists(file(number, ".buf").toPath());
            } else {
                write(number, objects);
            }
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unable to remove data from the buffer " + dir, e);
        }
    }

    private Vector read(long number) {
        File file = file(number, ".buf");
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Vector) in.readObject();
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Unreadable buffer file " + file, e);
            return null;
        }
    }

    private void write(long number, Vector objects) throws Exception {
        dir.mkdirs();
        File tmp = file(number, ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(objects);
        } catch (Exception e) {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), file(number, ".buf").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private File file(long number, String suffix) {
        return new File(dir, number + suffix);
    }
}
