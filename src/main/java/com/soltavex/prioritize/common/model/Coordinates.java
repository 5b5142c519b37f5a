/*
 * Value type of a dependency's group, artifact and version, printed colon-joined, e.g. "g:a:1.0".
 */
package com.soltavex.prioritize.common.model;

import lombok.Value;

/**
 * A dependency's coordinates, as logged: groupId:artifactId:version.
 */
@Value
public class Coordinates {
    String groupId;
    String artifactId;
    String version;

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
