package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File of the server state. Storage is the local disk only (type 1).
 */
public class FileHandler {

    private File file;

    public FileHandler(String path) {
        file = new File(path);
    }

    /**
     * Path of the given name under the state directory of the server home.
     */
    public static String getFilePath(String relative) {
        return FileConstants.STATE_DIR + relative;
    }

    /**
     * 1 local disk, 2 network share: only local storage is supported.
     */
    public static int getFileStorageType() {
        return 1;
    }

    public static boolean isNetworkShareDisconnected() {
        return false;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    /**
     * Creates or overwrites the file (and its missing parent directories).
     */
    public OutputStream getOutputStream() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public long length() {
        return file.length();
    }

    public String getName() {
        return file.getName();
    }
}
