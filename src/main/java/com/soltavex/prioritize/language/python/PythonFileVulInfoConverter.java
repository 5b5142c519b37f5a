/*
 * Builds the fully qualified name of a vulnerable Python entity as "<lowercased
 * groupId>-<version>/<relative path>". The relative path is read from the entity's JSON extra
 * data, and is otherwise derived from its namespace and class name.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileVulInfoConverter;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerableEntity;

@Component
public class PythonFileVulInfoConverter extends FileVulInfoConverter {

    private static final Logger logger = LoggerFactory.getLogger(PythonFileVulInfoConverter.class);

    private static final String RELATIVE_PATH = "relativePath";
    private static final String SLASH = "/";
    private static final String PY_EXT = ".py";
    private static final String EMPTY_STRING = "";

    @Override
    protected String generateFqn(VulnerableEntity vulEntity, Dependency dependency) {
        String relativePath = parseRelativePath(vulEntity);
        String groupId = dependency.getGroupId().toLowerCase();
        String version = dependency.getVersion();
        // For example, group id "Django", version "4.2" and relative path "django/db/models.py"
        // give "django-4.2/django/db/models.py".
        return groupId + "-" + version + SLASH + relativePath;
    }

    private static String parseRelativePath(VulnerableEntity vulEntity) {
        String extraData = vulEntity.getExtraData();
        try {
            JSONObject jsonObject = new JSONObject(extraData);
            return jsonObject.getString(RELATIVE_PATH);
        } catch (Exception e) {
            logger.debug("Unable to parse relative path {}", vulEntity.getElement());
            String baseDir = parseBaseDir(vulEntity);
            String filename = parseFilename(vulEntity);
            return Paths.get(baseDir, filename).toString();
        }
    }

    private static String parseFilename(VulnerableEntity vulEntity) {
        String className = vulEntity.getClassName();
        // The first dot followed by an uppercase letter and everything after it are removed.
        // "pkg.mod.MyClass" becomes "pkg/mod.py", while "pkg.mod.func" has no such segment and
        // becomes "pkg/mod/func.py".
        return className.replaceAll("\\.[A-Z].*$", EMPTY_STRING).replaceAll("\\.", SLASH) + PY_EXT;
    }

    private static String parseBaseDir(VulnerableEntity vulEntity) {
        String namespace = vulEntity.getNamespace();
        // Dots are removed rather than turned into separators, so "a.b" becomes "ab"; an empty
        // namespace leaves the path as the file name alone.
        return namespace.replaceAll("\\.", EMPTY_STRING);
    }

}
