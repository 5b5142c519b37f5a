package com.soltavex.prioritize.language.js;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileVulInfoConverter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerableEntity;

/**
 * Gives each vulnerable JavaScript file the node value that the dependency's file graph uses for
 * it.
 */
@Component
public class JSFileVulInfoConverter extends FileVulInfoConverter {

    private static final Logger logger = LoggerFactory.getLogger(JSFileVulInfoConverter.class);

    private static final String RELATIVE_PATH = "relativePath";

    /**
     * The FQN is the node value the dependency's graph gives the file: <groupId>-<version>/<path
     * relative to the package root>. For example, is-number 7.0.0 with path index.js gives
     * is-number-7.0.0/index.js.
     */
    @Override
    protected String generateFqn(VulnerableEntity vulEntity, Dependency dependency) {
        return JSFileGraphUtils.nodePrefix(dependency) + parseRelativePath(vulEntity);
    }

    /**
     * Uses extraData's "relativePath"; without it, the element. A value that names no file of the
     * package makes the vulnerability count for the whole package.
     */
    private static String parseRelativePath(VulnerableEntity vulEntity) {
        try {
            // getString throws when extraData is not JSON or has no "relativePath", and both cases
            // fall back to the element.
            return new JSONObject(vulEntity.getExtraData()).getString(RELATIVE_PATH);
        } catch (Exception e) {
            logger.debug("Unable to parse relative path {}", vulEntity.getElement());
            // A null element gives "", which leaves only the prefix, "<groupId>-<version>/".
            return StringUtils.defaultString(vulEntity.getElement());
        }
    }
}
