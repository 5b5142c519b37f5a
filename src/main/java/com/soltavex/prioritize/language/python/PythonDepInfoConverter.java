/*
 * Resolves a Python dependency's system path to a directory for analysis. An existing directory is
 * returned as is. A recognized archive is extracted beside itself into a folder named by the group
 * id. Any other file falls back to an already extracted sibling folder named like the file without
 * its suffix. Null means no usable directory was found.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.model.DependencyInfo;

public class PythonDepInfoConverter extends DepInfoConverter {
    private static final Logger logger = LoggerFactory.getLogger(PythonDepInfoConverter.class);

    private static final String ZIP_EXT = ".zip";
    private static final String TAR_GZ_EXT = ".tar.gz";
    private static final String WHL_EXT = ".whl";
    private static final String CONDA_EXT = ".conda";
    private static final String TAR_BZ2_EXT = ".tar.bz2";

    /**
     * Suffixes are tried in this order, and the first one whose stripped name is an existing
     * directory wins; for example "pkg-1.0.tar.bz2" maps to a sibling "pkg-1.0".
     */
    private static final List<String> EXTRACTED_SIBLING_SUFFIXES = List.of(
        TAR_BZ2_EXT, ".tar.xz", ".tar.zst", CONDA_EXT, ".egg", ".tgz", ".tar");

    @Override
    protected File getValidArtifact(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath != null) {
            File validArtifact = new File(systemPath);
            if (ValidationUtils.isValidDir(validArtifact)) {
                return validArtifact;
            }

            if (ValidationUtils.isValidArchive(systemPath)) {
                logger.debug("Handling archive file {}", systemPath);
                return handleArchive(dependencyInfo);
            }

            // The path is neither a directory nor a recognized archive, so only a pre-extracted
            // sibling can serve.
            return findExtractedSibling(validArtifact);
        }
        return null;
    }

    /**
     * Looks for an already extracted directory next to the archive, named like the archive
     * without its extension.
     */
    private static File findExtractedSibling(File archive) {
        String name = archive.getName();
        File parent = archive.getParentFile();
        if (parent == null) {
            return null;
        }
        for (String suffix : EXTRACTED_SIBLING_SUFFIXES) {
            if (name.endsWith(suffix)) {
                String stem = name.substring(0, name.length() - suffix.length());
                // A file named exactly like a suffix, such as ".tar", gives an empty stem, and new
                // File(parent, "") would resolve to the parent directory itself.
                if (stem.isEmpty()) {
                    continue;
                }
                File sibling = new File(parent, stem);
                if (sibling.isDirectory()) {
                    return sibling;
                }
            }
        }
        return null;
    }

    private File handleArchive(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath == null) {
            return null;
        }
        File validArtifact = new File(systemPath);
        String parent = validArtifact.getParent();
        String groupId = dependencyInfo.getGroupId();

        if (parent == null || groupId == null) {
            return null;
        }

        // The destination folder is named by the group id, so a folder left by an earlier
        // extraction is reused instead of extracting again.
        Path destination = Paths.get(parent, groupId);
        if (ValidationUtils.isValidDir(destination)) {
            logger.debug("Archive already extracted {}", destination);
            return destination.toFile();
        }

        // Only .tar.gz, .zip and .whl are extracted here; any other archive leaves the destination
        // absent, and the method returns null.
        if (systemPath.endsWith(TAR_GZ_EXT)) {
            ArchiveUtils.extractTarGz(validArtifact.toPath(), destination);
        } else if (systemPath.endsWith(ZIP_EXT) || systemPath.endsWith(WHL_EXT)) {
            ArchiveUtils.unzip(validArtifact, destination.toString());
        }

        // This check is repeated because extraction may not have produced a directory.
        if (ValidationUtils.isValidDir(destination)) {
            return destination.toFile();
        }
        return null;
    }
}
