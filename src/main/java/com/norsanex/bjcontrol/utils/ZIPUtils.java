/*
 * Packs a folder tree into a zip archive and extracts an archive back into a folder, with both
 * directions sharing one buffered copy loop. compress walks the tree through addFolder, which
 * recurses into each subfolder and builds each entry name by appending the file's name to its
 * parent's prefix, so names are relative to the given folder and use "/" between parts. unzip
 * reads entries in archive order and recreates each one under the target folder. Each method
 * closes every stream it opens in a finally block, even when a read or write fails.
 */
package com.norsanex.bjcontrol.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unzips it back, for export and import.
 */
public class ZIPUtils {

    /**
     * Writes every file and folder under dir into zip, named relative to dir, so the export's
     * temp folder gives "export.xml" and "imagesExport/...". dir itself is not an entry.
     */
    public static void compress(File dir, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
        try {
            // The empty prefix keeps dir's own name out of every entry, so a file a.txt in dir
            // becomes "a.txt" and a file b in its subfolder imgs becomes "imgs/b".
            addFolder(out, dir, "");
        } finally {
            // Closing the zip stream also writes the archive's central directory, so this must run
            // before the zip file is usable.
            out.close();
        }
    }

    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder can't be listed, and such a folder then adds no
        // entries instead of failing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // The trailing slash marks a folder entry, which lets empty folders survive the
                // round trip and makes isDirectory true for it in unzip.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addFolder(out, f, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts every entry of zip under dir, making the folders it needs.
     */
    public static void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // A file entry can come before any entry for its folder, so the parent folders
                    // are made first.
                    f.getParentFile().mkdirs();
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                    try {
                        // Reading the zip stream returns -1 at the end of the current entry, so
                        // copy stops there and not at the end of the archive.
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
                in.closeEntry();
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the count actually read is written, so a short last read writes no stale bytes from
        // the previous pass.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
