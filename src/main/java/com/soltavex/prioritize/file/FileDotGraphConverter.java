/*
 * Plugs file nodes into the shared DOT reader and writer: each DOT value, a node's label or id,
 * becomes a FileElement.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;

/**
 * Reads and writes file-level graphs as DOT.
 */
public class FileDotGraphConverter extends DotGraphConverter<FileElement> {

    @Override
    protected FileElement toNode(String value) {
        return new FileElement(value);
    }
}
