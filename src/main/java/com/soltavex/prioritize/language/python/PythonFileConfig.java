/*
 * Wires the Python file-level service into Spring: component scanning picks up this package and
 * the two shared repository packages, and the two beans supply the graph generator and the DOT
 * converter those components need.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.file.FileDotGraphConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring context of the Python file-level service: the Python package, the shared
 * repositories, and the Python graph generator and file DOT converter.
 */
@Configuration
@ComponentScan(basePackageClasses = {PythonFileConfig.class, DotGraphRepository.class, ArtifactRepository.class})
public class PythonFileConfig {

    // Hands a fresh PythonFileGraphBuilder to the generator; that builder names nodes "<lowercased
    // groupId>-<version>/<path>", the form whose first folder PythonModuleNodeMatcher strips.
    @Bean
    public GraphGenerator<FileElement> pythonFileGraphGenerator() {
        return new GraphGenerator<>(new PythonFileGraphBuilder());
    }

    @Bean
    public DotGraphConverter<FileElement> fileDotGraphConverter() {
        return new FileDotGraphConverter();
    }
}
