/*
 * Builds JavaScript file reachability on JSFileGraphRepository's graphs. JSModuleNodeMatcher links
 * "require:" nodes to the files of the named package. Only plain file nodes count as internal.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JavaScript file-level reachability: requires between packages are matched by package name, and
 * a package's internal nodes are its files.
 */
@Component
public class JSFileReachability extends Reachability<FileElement> {

    @Autowired
    public JSFileReachability(JSFileGraphRepository jsFileGraphRepository) {
        graphRepository = jsFileGraphRepository;
        // Lets a "require:<name>" node meet the package files carrying that name.
        nodeMatcher = new JSModuleNodeMatcher();
    }

    @Override
    protected boolean isInternal(FileElement node) {
        // "require:" and "export:" nodes are excluded, so they never count as a package's own
        // code.
        return JSFileGraphUtils.isFile(node);
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        // Hands the request configuration to the DOT file repository.
        graphRepository.getDotFileRepository().configure(configuration);
    }
}
