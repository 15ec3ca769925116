/*
 * Wraps one ZipFile opened in the constructor and pulls single entries out of it, either into a
 * file on disk or into a String. The name-based methods resolve the entry through getEntry, which
 * turns a missing name into FileNotFoundException, then delegate to the ZipEntry overloads;
 * entries() and exists() let callers inspect the archive first. The archive stays open until
 * close() is called, and every extraction needs it open.
 */
package com.misarel.android;

import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
    /**
     * The open archive shared by all methods; it is released only through close().
     */
    ZipFile zf;

    public ZipExtractor(String file) throws IOException {
        zf = new ZipFile(new File(file));
    }

    public ZipExtractor(File file) throws IOException {
        zf = new ZipFile(file);
    }

    public int size() {
        return zf.size();
    }

    public boolean exists(String entryName) {
        ZipEntry entry = zf.getEntry(entryName);
        return entry != null;
    }

    private ZipEntry getEntry(String entryName) throws FileNotFoundException {
        ZipEntry entry = zf.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException("Entry "+entryName+" not found in "+zf.getName());
        }
        return entry;
    }

    public Enumeration<? extends ZipEntry> entries() {
        return zf.entries();
    }

    public void extractFile(ZipEntry entry, String targetFile) throws IOException {
        byte buf[]=new byte[4096];

        InputStream inStream=zf.getInputStream(entry);

        // Data goes first to a file beside the target with a .tmp suffix and is handed to
        // FileUtils.ensureRename only after the whole entry is copied, so the target path is not
        // touched until the copy completes.
        File tmpFile = new File(targetFile + ".tmp");
        Log.i("Extract info: ", "target file name: " +  targetFile);
        FileOutputStream outStream=new FileOutputStream(tmpFile);
        try {
            while(true) {
                int l=inStream.read(buf);

                if(l<0)
                    break;
                else
                    outStream.write(buf, 0, l);
            }

            outStream.close();
            // Cleared after closing so the finally block does not close it a second time; if the
            // copy throws first, finally closes it instead.
            outStream=null;

            FileUtils.ensureRename(tmpFile, new File(targetFile));
        }
        finally {
            try {
                inStream.close();
                if(outStream!=null)
                    outStream.close();
            } catch (Exception ex) {
                Log.e("ZipExtractor", ex.getMessage(), ex);
            }
        }
    }

    public void extractFile(String entryName, String targetFile) throws IOException {
        // A missing name throws FileNotFoundException here, before any temporary file is created.
        ZipEntry entry = getEntry(entryName);
        extractFile(entry, targetFile);
    }

    String extractFileToString(ZipEntry entry) throws IOException {
        byte buf[] = new byte[4096];

        InputStream inStream=zf.getInputStream(entry);

        try {
            // collect all bytes first so multi-byte characters are not split at buffer boundaries
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            while(true) {
                int l=inStream.read(buf);

                if(l<0) {
                    // Decodes with the platform default charset, since
                    // ByteArrayOutputStream.toString() takes no charset argument.
                    return builder.toString();
                } else {
                    builder.write(buf, 0, l);
                }
            }
        }
        finally {
            try {
                inStream.close();
            } catch (Exception ex) {
                Log.e("ZipExtractor", ex.getMessage(), ex);
            }
        }
    }

    public String extractFileToString(String entryName) throws IOException {
        ZipEntry entry = getEntry(entryName);
        return extractFileToString(entry);
    }

    public void close() throws IOException {
        zf.close();
    }
}
