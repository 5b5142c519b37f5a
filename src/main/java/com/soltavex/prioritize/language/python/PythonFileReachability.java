/*
 * Sets up Python file-level reachability over the graphs of PythonFileGraphRepository, with a
 * PythonModuleNodeMatcher to link import nodes to package files.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Python file-level reachability: imports between packages are matched by module name, and a
 * package's internal nodes are its files.
 */
@Component
public class PythonFileReachability extends Reachability<FileElement> {

    @Autowired
    public PythonFileReachability(PythonFileGraphRepository pythonFileGraphRepository) {
        graphRepository = pythonFileGraphRepository;
        nodeMatcher = new PythonModuleNodeMatcher();
    }

    @Override
    protected boolean isInternal(FileElement node) {
        // Only "import:" nodes count as external; every other node is a file named inside a
        // package.
        return !PythonFileGraphUtils.isImport(node);
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        // Passes the request's configuration on to the repository's DOT file store.
        graphRepository.getDotFileRepository().configure(configuration);
    }
}
