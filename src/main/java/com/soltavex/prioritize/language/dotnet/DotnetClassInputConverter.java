/*
 * Turns the request's NuGet dependency infos into class-level dependencies. The constructor picks
 * ClassEntryNodeConverter for entry nodes and DepInfoConverter for dependency fields. isSupported
 * filters on the NuGet type, and optional dependencies skip validation. downloadGraph asks the
 * .NET graph repository for a cached graph, and only on success points the dependency at that
 * graph's local DOT file.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.klass.ClassEntryNodeConverter;

import java.io.IOException;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;

/**
 * Converts the request's NuGet dependencies; a dependency's artifact is its systemPath, whose
 * parent folder holds its DLLs.
 */
@Component
public class DotnetClassInputConverter extends InputConverter<ClassElement> {

    /**
     * Repository that fetches cached .NET graphs and reports the local DOT file info for each
     * dependency.
     */
    private final DotnetClassGraphRepository dotnetClassGraphRepository;

    @Autowired
    public DotnetClassInputConverter(DotnetClassGraphRepository dotnetClassGraphRepository) {
        super(new ClassEntryNodeConverter(), new DepInfoConverter());
        this.dotnetClassGraphRepository = dotnetClassGraphRepository;
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        // Comparing from the constant means a null dependency type gives false rather than an
        // exception.
        return DependencyType.NUGET.equals(dependencyInfo.getDependencyType());
    }

    @Override
    protected Predicate<Dependency> ignoreValidation() {
        // Optional dependencies are exempt from validation.
        return Dependency::isOptional;
    }

    /**
     * A cached graph stands for the dependency, so validation then needs no local DLLs.
     */
    @Override
    protected boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
        // When this is false the dependency's DOT graph is left untouched.
        boolean downloadedGraph = dotnetClassGraphRepository.downloadGraph(dependency);
        if (downloadedGraph) {
            // The path comes from the repository's DOT file info for this same dependency.
            dependency.setDotGraph(dotnetClassGraphRepository.getDotFileInfo(dependency).toLocalDotFilePath().toFile());
        }
        return downloadedGraph;
    }
}
