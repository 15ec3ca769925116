package com.misarel.android.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * File helpers for the extraction code. Text is read and written as UTF-8; writing creates the
 * missing parent folders.
 */
public class FileUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void writeStringToFile(File file, String data) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, UTF_8);
    }

    public static String readFileToString(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, UTF_8);
    }

    /**
     * Creates the folder with its parents unless it is already there.
     */
    public static void ensureFolder(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Error when make folder '" + folder.getPath() + "'");
        }
    }

    /**
     * Renames from to to, replacing a file already at to.
     */
    public static void ensureRename(File from, File to) throws IOException {
        if (to.exists() && !to.delete()) {
            throw new IOException("Unable to replace '" + to.getPath() + "'");
        }
        if (!from.renameTo(to)) {
            throw new IOException("Unable to rename '" + from.getPath() + "' to '" + to.getPath() + "'");
        }
    }
}
