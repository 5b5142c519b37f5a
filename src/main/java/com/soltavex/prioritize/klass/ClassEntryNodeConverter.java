package com.soltavex.prioritize.klass;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import java.nio.file.Path;

/**
 * A project source file's class is named by its path relative to the sources root, folders as
 * namespaces and the file name without extension as the class, e.g. App/Program.cs gives
 * App.Program.
 */
public class ClassEntryNodeConverter implements EntryNodeConverter<ClassElement> {

    private static final String DOT = ".";

    private final ClassElementGenerator classElementGenerator = new ClassElementGenerator();

    @Override
    public ClassElement toEntryNode(Path srcRoot, Path file) {
        String relativePath = srcRoot.relativize(file).toString();
        // Only the last extension is removed, e.g. App/Program.g.cs gives App.Program.g.
        int extensionIdx = relativePath.lastIndexOf(DOT);
        String withoutExtension = extensionIdx == -1 ? relativePath : relativePath.substring(0, extensionIdx);
        // Folder separators become dots to form the namespace.
        return classElementGenerator.generate(withoutExtension.replace(file.getFileSystem().getSeparator(), DOT));
    }
}
