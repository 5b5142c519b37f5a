/*
 * Serves JavaScript file graphs through the shared DOT repository and converter. Its constructor
 * tags them with language "js" and version "v1.0". Optional dependencies skip validation.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that serves JavaScript file-level reachability graphs.
 */
@Component
public class JSFileGraphRepository extends GraphRepository<FileElement> {
    /**
     * This value and the version are assigned to the base class's fields in the constructor,
     * tagging every graph this repository handles.
     */
    public static final String GRAPH_LANGUAGE = "js";
    public static final String GRAPH_VERSION = "v1.0";

    @Autowired
    public JSFileGraphRepository(
        DotGraphRepository<FileElement> dotGraphRepository,
        DotGraphConverter<FileElement> dotGraphConverter
    ) {
        // The base fields are set after super returns, so the base constructor does not see these
        // values.
        super(dotGraphRepository, dotGraphConverter);
        graphLanguage = GRAPH_LANGUAGE;
        graphVersion = GRAPH_VERSION;
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        // Only the optional flag decides the exemption.
        return dependency.isOptional();
    }
}
