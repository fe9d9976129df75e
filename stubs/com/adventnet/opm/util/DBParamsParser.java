// Stand-in for the host platform class com.adventnet.opm.util.DBParamsParser: not the vendor code. Reads the DB parameter file (url, username, password, dbname) and reports the DB flavour.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

    private static DBParamsParser instance;

    private final File file;
    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
    }

    /** Parses the file ("key=value" or "key value" lines); the same file is parsed once. */
    public static synchronized DBParamsParser getInstance(File file) throws IOException {
        if (instance == null || !instance.file.equals(file)) {
            instance = new DBParamsParser(file);
        }
        return instance;
    }

    /** The dbname entry (e.g. postgresql), else the sub-protocol of the JDBC url; null when neither is given. */
    public String getDatabaseName() {
        String name = params.getProperty("dbname");
        if (name != null && !name.trim().isEmpty()) {
            return name.trim();
        }
        String url = params.getProperty("url", "").trim();
        String[] parts = url.split(":");
        return parts.length > 1 && parts[0].equals("jdbc") ? parts[1] : null;
    }
}
