/*
 * Wires the JavaScript file-level context. Component scanning brings in this package's services
 * and the shared DOT and artifact repositories. The two beans here supply the graph generator and
 * the only DotGraphConverter for FileElement, which JSFileGraphRepository's constructor takes.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.js.JSFileGraphBuilder;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.file.FileDotGraphConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring context of the JavaScript file-level service: the JS package, the shared
 * repositories, and the JS graph generator and file DOT converter.
 */
@Configuration
@ComponentScan(basePackageClasses = {JSFileConfig.class, DotGraphRepository.class, ArtifactRepository.class})
public class JSFileConfig {

    // Generator whose graphs come from JSFileGraphBuilder.
    @Bean
    public GraphGenerator<FileElement> jsFileGraphGenerator() {
        // A new builder is wrapped for this bean and owned by it alone.
        return new GraphGenerator<>(new JSFileGraphBuilder());
    }

    // Converter for FileElement graphs in DOT form, injected wherever a DotGraphConverter of
    // FileElement is asked for.
    @Bean
    public DotGraphConverter<FileElement> fileDotGraphConverter() {
        return new FileDotGraphConverter();
    }
}
