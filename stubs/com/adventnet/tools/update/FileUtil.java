// Stand-in for the host platform class com.adventnet.tools.update.FileUtil: not the vendor code. File copy of the update tool.
package com.adventnet.tools.update;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /** Copies src to dest (replacing it), creating dest's parent directories; I/O errors are thrown unchecked. */
    public static void copyFile(String src, String dest) {
        try {
            File to = new File(dest);
            if (to.getParentFile() != null) {
                to.getParentFile().mkdirs();
            }
            Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot copy " + src + " to " + dest, e);
        }
    }
}
