/*
 * Picks the Spring configuration class of the request's language, starts a context from it, takes
 * its PrioritizeService bean and runs the request; try-with-resources closes the context on return
 * or failure.
 */
package com.soltavex.prioritize.common.service;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.language.dotnet.DotnetClassConfig;
import com.soltavex.prioritize.language.js.JSFileConfig;
import com.soltavex.prioritize.language.python.PythonFileConfig;

import java.io.IOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the service of the request's language in a Spring context of its own, built from the
 * language's configuration, and closes the context afterwards.
 */
public class PrioritizeServiceRunner {

    public static PrioritizeResult runService(PrioritizeRequest request) throws IOException, InvalidDependencyException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(getConfigClass(request.getLanguage()))) {
            // getBean by type needs exactly one PrioritizeService bean in the language's context.
            return context.getBean(PrioritizeService.class).run(request);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag before wrapping lets callers further up still see the
            // interruption, which the unchecked exception no longer declares.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Analysis interrupted for " + request.getLanguage(), e);
        }
    }

    private static Class<?> getConfigClass(Language language) {
        switch (language) {
            case PYTHON:
                return PythonFileConfig.class;
            case JS:
                return JSFileConfig.class;
            case DOTNET:
                return DotnetClassConfig.class;
            default:
                // A language without a configuration here fails before any context is built, since
                // this runs as the constructor argument.
                throw new UnsupportedOperationException("No reachability service for " + language);
        }
    }
}
