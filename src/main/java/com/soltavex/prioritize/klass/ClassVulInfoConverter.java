package com.soltavex.prioritize.klass;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;

import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerableEntity;

/**
 * Class-level vulnerabilities: each vulnerable entity is the class its className names in full,
 * e.g. "Ns.Type".
 */
@Component
public class ClassVulInfoConverter extends VulInfoConverter<ClassElement> {

    private final ClassElementGenerator classElementGenerator = new ClassElementGenerator();

    @Override
    protected ClassElement toElement(VulnerableEntity vulEntity, Dependency dependency) {
        // className is used whole, with nothing taken from the dependency.
        return classElementGenerator.generate(vulEntity.getClassName());
    }
}
