package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import java.nio.file.Path;

/**
 * A project file's node is its path relative to the sources root, with '/' separators.
 */
public class FileEntryNodeConverter implements EntryNodeConverter<FileElement> {

    private static final String SLASH = "/";

    @Override
    public FileElement toEntryNode(Path srcRoot, Path file) {
        return new FileElement(relativePath(srcRoot, file));
    }

    /**
     * The file's path relative to the root, with '/' separators.
     */
    public static String relativePath(Path root, Path file) {
        // Separators become '/', so nodes match across platforms, e.g. root src and src\app\a.js
        // give "app/a.js".
        return root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), SLASH);
    }
}
