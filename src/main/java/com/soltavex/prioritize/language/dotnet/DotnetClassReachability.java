package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * .NET class-level reachability: classes of different DLLs are matched by their full name, and a
 * package's internal nodes are the classes the dependencies' DLLs define, not the framework's.
 */
@Component
public class DotnetClassReachability extends Reachability<ClassElement> {

    private final DotnetClassGraphRepository dotnetClassGraphRepository;

    @Autowired
    public DotnetClassReachability(DotnetClassGraphRepository dotnetClassGraphRepository) {
        // The same repository is stored in both fields: the inherited one serves the graphs, and
        // the typed one answers isDefined.
        graphRepository = dotnetClassGraphRepository;
        this.dotnetClassGraphRepository = dotnetClassGraphRepository;
    }

    @Override
    protected boolean isInternal(ClassElement node) {
        // This answer depends on the dependency graphs having been loaded into the repository
        // first.
        return dotnetClassGraphRepository.isDefined(node);
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        graphRepository.getDotFileRepository().configure(configuration);
    }
}
