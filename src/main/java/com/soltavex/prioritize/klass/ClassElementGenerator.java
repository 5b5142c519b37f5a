package com.soltavex.prioritize.klass;

import com.soltavex.analysis.reachability.model.ClassElement;

/**
 * Makes class nodes from full class names such as "Ns.Type" (DOT labels, vulnerable classes).
 */
public class ClassElementGenerator {

    public ClassElement generate(String fullyQualifiedName) {
        // The name is taken as given, with no normalising.
        return new ClassElement(fullyQualifiedName);
    }
}
