/*
 * Builds the .NET class-level Spring context: components are found in the packages of the four
 * listed classes, and the two beans add the class graph generator and the class DOT converter.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.klass.ClassElementGenerator;
import com.soltavex.prioritize.klass.ClassVulInfoConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring context of the .NET class-level service: the .NET package, the class-level
 * converters, the shared repositories, and the .NET graph generator and class DOT converter.
 */
@Configuration
@ComponentScan(basePackageClasses = {DotnetClassConfig.class, ClassVulInfoConverter.class, DotGraphRepository.class,
        ArtifactRepository.class})
public class DotnetClassConfig {

    @Bean
    public GraphGenerator<ClassElement> dotnetClassGraphGenerator() {
        // The generator is built around a new DotnetClassGraphBuilder; as a singleton bean it is
        // made once per context.
        return new GraphGenerator<>(new DotnetClassGraphBuilder());
    }

    @Bean
    public DotGraphConverter<ClassElement> dotnetClassDotGraphConverter() {
        // The bean is declared as DotGraphConverter<ClassElement>, so code injecting that type
        // gets this converter.
        return new DotnetClassDotGraphConverter(new ClassElementGenerator());
    }
}
