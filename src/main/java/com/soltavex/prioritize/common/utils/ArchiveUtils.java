/*
 * Unpacks zip and gzip-compressed tar streams entry by entry, sending each entry's bytes through
 * one shared write step that creates folders and copies files under the destination.
 * setPermissions is separate and only sets the owner's execute bit.
 */
package com.soltavex.prioritize.common.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Extracts zip (and wheel) and tar.gz archives, and makes extracted executables runnable.
 */
public class ArchiveUtils {

    /**
     * Lets the owner execute the file; a missing file is left to the caller's validity check.
     */
    public static void setPermissions(Path executable) {
        executable.toFile().setExecutable(true);
    }

    public static void unzip(File zip, String destDir) throws IOException {
        Path destination = Paths.get(destDir);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip.toPath())))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Entry names are resolved against the destination, so a nested name such as
                // lib/a.py lands in a matching subfolder.
                write(in, destination.resolve(entry.getName()), entry.isDirectory());
            }
        }
    }

    public static void extractTarGz(Path tarGz, Path destDir) throws IOException {
        try (TarArchiveInputStream in = new TarArchiveInputStream(
                new GZIPInputStream(new BufferedInputStream(Files.newInputStream(tarGz))))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Only folders and regular files are written; links and other special entries are
                // skipped.
                if (entry.isDirectory() || entry.isFile()) {
                    write(in, destDir.resolve(entry.getName()), entry.isDirectory());
                }
            }
        }
    }

    private static void write(InputStream in, Path target, boolean directory) throws IOException {
        if (directory) {
            Files.createDirectories(target);
        } else {
            // Parent folders are made first, since an archive need not list folder entries before
            // the files in them.
            Files.createDirectories(target.getParent());
            // Copying reads the stream only to the end of the current entry and leaves it open for
            // the next one; an existing file, or an earlier duplicate entry, is overwritten.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
