/*
 * Stand-in for the outside agent model of the same name, which no registry serves: written from
 * this program's callers only, with the members they use. Read and written as JSON with Gson.
 */
package org.whitesource.agent.api.model;

import lombok.Data;

/**
 * One vulnerable element of a dependency; extraData is JSON text, e.g. {"relativePath": "a/b.py"}.
 */
@Data
public class VulnerableEntity {
    private String element;
    private String className;
    private String namespace;
    private String extraData;
}
