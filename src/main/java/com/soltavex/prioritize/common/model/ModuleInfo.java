package com.soltavex.prioritize.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sub-module of a dependency, found at its system path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModuleInfo {
    /**
     * Holds only the path, which is also all that equality compares.
     */
    private String systemPath;
}
