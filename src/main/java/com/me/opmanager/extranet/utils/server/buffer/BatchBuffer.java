package com.me.opmanager.extranet.utils.server.buffer;

/**
 * Buffer keeping up to batchSize objects per file.
 */
public class BatchBuffer extends Buffer {

    BatchBuffer(String dir, int batchSize) {
        super(dir, batchSize);
    }

    public int getType() {
        return 1;
    }
}
