/*
 * extract copies each file entry of the archive into dir, writing it under a .part name and
 * renaming it over the target once complete. Any read, write or rename failure ends the run with
 * null, and files already moved in before the failure stay in place.
 */
package com.jaltevik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded TR2 archive (<code>.zip holding <code>.tr2) into the data folder. Each
 * file is written aside first and then renamed over the old one, so a loaded file is replaced
 * whole.
 */
public class ZipExtractor {
    public final File zip;
    public final File dir;

    public ZipExtractor(File zip, File dir) {
        this.zip = zip;
        this.dir = dir;
    }

    /** The name of the last file unpacked; null when the archive cannot be read or has no file. */
    public String extract() {
        String extracted = null;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // One 16 KiB buffer is reused for every entry.
            byte[] buffer = new byte[16 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // The entry's name, path parts included, is taken relative to dir; folder entries
                // are skipped and no folders are made, so an entry inside a subfolder needs that
                // folder to exist.
                File target = new File(dir, entry.getName());
                File part = new File(dir, entry.getName() + ".part");
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(part)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                // If the rename fails, the partial copy is removed and the whole extract reports
                // null, even if earlier files were moved in.
                if (!part.renameTo(target)) {
                    part.delete();
                    return null;
                }
                // With several entries, the name of the last one moved in is returned.
                extracted = entry.getName();
            }
        } catch (IOException e) {
            JaltevikApp.logMessage("ZipExtractor " + zip + ": " + e);
            return null;
        }
        return extracted;
    }
}
