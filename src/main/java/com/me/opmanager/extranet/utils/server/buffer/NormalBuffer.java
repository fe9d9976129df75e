package com.me.opmanager.extranet.utils.server.buffer;

/**
 * Buffer keeping one object per file.
 */
public class NormalBuffer extends Buffer {

    NormalBuffer(String dir) {
        super(dir, 1);
    }

    public int getType() {
        return 0;
    }
}
