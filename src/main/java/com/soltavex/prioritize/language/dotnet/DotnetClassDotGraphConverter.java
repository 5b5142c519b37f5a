package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.klass.ClassElementGenerator;

/**
 * Reads and writes class-level graphs as DOT; a node's value (its label) is its full class name.
 */
public class DotnetClassDotGraphConverter extends DotGraphConverter<ClassElement> {

    private final ClassElementGenerator classElementGenerator;

    public DotnetClassDotGraphConverter(ClassElementGenerator classElementGenerator) {
        this.classElementGenerator = classElementGenerator;
    }

    @Override
    protected ClassElement toNode(String value) {
        // Each DOT label is turned back into a class element by the injected generator; the label
        // is the full class name that was written out.
        return classElementGenerator.generate(value);
    }
}
