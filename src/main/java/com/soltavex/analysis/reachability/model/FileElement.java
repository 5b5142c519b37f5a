package com.soltavex.analysis.reachability.model;

import com.soltavex.analysis.reachability.graph.Node;

/**
 * A file-level node; its value is the file's path, e.g. "django-4.2/django/db/models.py" for a
 * dependency's file or "app/main.py" for a project file.
 */
public class FileElement extends Node {

    /**
     * Equal only to another FileElement with the same path, never to a plain Node.
     */
    public FileElement(String value) {
        super(value);
    }
}
