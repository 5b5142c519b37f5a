/*
 * Turns npm dependencies into file-level reachability input. When JSFileGraphRepository has a
 * prebuilt DOT graph for a dependency, the dependency gets the local DOT file and an artifact.
 * That artifact is the system path if valid, else a package.json fetched with npm view into a temp
 * packageJsons/<groupId>/<version> folder. resolveArtifact instead runs npm pack into a temp
 * packages/<groupId>/<version> folder, extracts the tarball there and uses the package.json
 * inside. Validation requires both the graph and the artifact to pass.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.CommandUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import io.mend.core.file.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;

@Component
public class JSFileInputConverter extends InputConverter<FileElement> {
  private static final Logger logger = LoggerFactory.getLogger(JSFileInputConverter.class);

  /**
   * Limit for npm pack only; npm view uses the executeCommand overload that takes no timeout
   * arguments.
   */
  private static final int NPM_PACK_TIMEOUT_MINUTES = 5;

  private static final String SLASH = "/";
  private static final String STRUDEL = "@";
  private static final String DASH = "-";
  private static final String EMPTY_STRING = "";

  private static final String PACKAGE = "package";
  private static final String PACKAGES = "packages";
  private static final String PACKAGE_JSON = "package.json";
  private static final String PACKAGE_JSONS = "packageJsons";
  /**
   * Picked once at class load from the host OS.
   */
  private static final String NPM_CMD = SystemUtils.isWindows() ? "npm.cmd" : "npm";

  protected final JSFileGraphRepository jsFileGraphRepository;

  public JSFileInputConverter(JSFileGraphRepository jsFileGraphRepository) {
    super(new FileEntryNodeConverter(), new DepInfoConverter());
    this.jsFileGraphRepository = jsFileGraphRepository;
  }

  @Override
  public boolean isSupported(DependencyInfo dependencyInfo) {
    return isNpm(dependencyInfo);
  }

  @Override
  protected Predicate<Dependency> ignoreValidation() {
    // Optional dependencies match this predicate, which the base converter receives as its
    // ignore-validation rule.
    return Dependency::isOptional;
  }

  /**
   * Only a successful repository download triggers the follow-up steps: first the local DOT file,
   * then the artifact. Otherwise the dependency is left as it was and false is returned.
   */
  @Override
  protected boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
    boolean downloadedGraph = jsFileGraphRepository.downloadGraph(dependency);
    if (downloadedGraph) {
      handleDotGraph(dependency);
      handlePackageJson(dependency);
    }
    return downloadedGraph;
  }

  private boolean isNpm(DependencyInfo dependencyInfo) {
    DependencyType dependencyType = dependencyInfo.getDependencyType();
    return DependencyType.NPM.equals(dependencyType);
  }

  @Override
  public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
    return groupBySubModules(srcRoot, dependencies);
  }

  @Override
  protected boolean validateGraph(Dependency dependency) {
    // Both base checks must pass; the artifact check runs only after the graph check succeeds.
    return super.validateGraph(dependency) && super.validateArtifact(dependency);
  }

  @Override
  protected boolean validateSystemPath(Dependency dependency) {
    // npm dependencies always pass system path validation
    return true;
  }

  @Override
  protected boolean resolveArtifact(Dependency dependency) throws IOException, InterruptedException {
    // A valid system path is used directly. Otherwise the package is packed and extracted, and
    // success depends on finding package.json in the extracted folder. Exceptions from npm pack or
    // extraction propagate to the caller.
    if (ValidationUtils.isValidSystemPath(dependency)) {
      dependency.setArtifact(new File(dependency.getSystemPath()));
      return true;
    } else {
      downloadTarball(dependency);
      File packageJson = resolvePackageJson(dependency);
      if (ValidationUtils.isValidFile(packageJson)) {
        dependency.setArtifact(packageJson);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns quietly if the package directory is not valid. An existing tarball is reused;
   * otherwise npm pack runs, and an IOException is raised if the tarball is still missing.
   * Extraction always targets the package directory itself.
   */
  private void downloadTarball(Dependency dependency) throws IOException, InterruptedException {
    File packageDir = getPackageDir(dependency);
    if (!ValidationUtils.isValidPath(packageDir) ) {
      logger.debug("Invalid package directory: {}", packageDir);
      return;
    }
    Path tarball = getTarball(dependency);
    if (ValidationUtils.isValidFile(tarball)) {
      logger.debug("Tarball already exists: {}", tarball);
    } else {
      packTarball(dependency, packageDir);
    }

    if (!ValidationUtils.isValidFile(tarball)) {
      throw new IOException("npm pack produced no tarball for " + getPackageSpec(dependency) + " at " + tarball);
    }

    ArchiveUtils.extractTarGz(tarball, packageDir.toPath());
  }

  void packTarball(Dependency dependency, File packageDir) throws IOException, InterruptedException {
    String packageSpec = getPackageSpec(dependency);
    List<String> command = List.of(NPM_CMD, "pack", "--ignore-scripts", packageSpec);
    CommandUtils.CmdResponse response = runNpmPack(packageDir, command);
    int exitCode = response.getExitCode();
    if (exitCode != 0) {
      throw new IOException("npm pack failed for " + packageSpec + " (exit " + exitCode + ")");
    }
  }

  /**
   * Runs in the package directory with an empty extra environment map and a five-minute limit, so
   * the tarball lands in that directory.
   */
  CommandUtils.CmdResponse runNpmPack(File directory, List<String> command) throws IOException, InterruptedException {
    return CommandUtils.executeCommand(
            directory,
            command,
            new HashMap<>(),
            NPM_PACK_TIMEOUT_MINUTES,
            TimeUnit.MINUTES
    );
  }

  CommandUtils.CmdResponse runNpmView(File directory, List<String> command) throws IOException, InterruptedException {
    return CommandUtils.executeCommand(
            directory,
            command
    );
  }

  private Path getTarball(Dependency dependency) {
    File packageDir = getPackageDir(dependency);
    String tarFile = getTarFile(dependency);
    return packageDir.toPath().resolve(tarFile);
  }

  private String getTarFile(Dependency dependency) {
    String artifactId = dependency.getArtifactId();
    return artifactId.replaceAll(STRUDEL, EMPTY_STRING).replaceAll(SLASH, DASH);
  }

  /**
   * Returns null when the package directory, or the package.json under the chosen sub-directory,
   * is not valid.
   */
  private File resolvePackageJson(Dependency dependency) {
    File packageDir = getPackageDir(dependency);
    if (ValidationUtils.isValidPath(packageDir)) {
      String packageSubDir = getPackageSubDir(packageDir);
      String subPath = String.join(SLASH, packageSubDir, PACKAGE_JSON);
      Path packageJson = packageDir.toPath().resolve(subPath);
      if (ValidationUtils.isValidPath(packageJson)) {
        return packageJson.toFile();
      }
    }
    return null;
  }

  /**
   * Takes the first directory that listFiles returns, and the JDK defines no order for that list.
   * Falls back to package, the folder npm tarballs extract into, when there is no directory or the
   * listing fails.
   */
  private String getPackageSubDir(File packageDir) {
    File[] subDirs = packageDir.listFiles();
    if (subDirs != null) {
      for (File subDir : subDirs) {
        if (subDir.isDirectory()) {
          return subDir.getName();
        }
      }
    }
    return PACKAGE;
  }

  private void handleDotGraph(Dependency dependency) {
    DotFileInfo dotFileInfo = jsFileGraphRepository.getDotFileInfo(dependency);
    File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
    dependency.setDotGraph(localDotFile);
  }

  /**
   * A valid system path wins. Otherwise package.json is fetched and set as the artifact only if
   * the file exists afterwards, so a failed fetch leaves any earlier artifact unchanged.
   */
  private void handlePackageJson(Dependency dependency) throws IOException, InterruptedException {
    if (ValidationUtils.isValidSystemPath(dependency)) {
      logger.debug("System path is valid, skipping package.json download");
      String systemPath = dependency.getSystemPath();
      dependency.setArtifact(new File(systemPath));
    } else {
      downloadPackageJson(dependency);
      File packageJson = getPackageJson(dependency);
      if (ValidationUtils.isValidFile(packageJson)) {
        dependency.setArtifact(packageJson);
      }
    }
  }

  private File getPackageJson(Dependency dependency) {
    File packageJsons = getPackageJsons(dependency);
    return new File(packageJsons, PACKAGE_JSON);
  }

  /**
   * Reuses an existing package.json; otherwise runs npm view <spec> --json in the manifest's
   * directory. A missing module directory only logs and returns, a non-zero exit throws, and empty
   * output writes nothing. Output lines are joined without separators and written as UTF-8.
   */
  void downloadPackageJson(Dependency dependency) throws IOException, InterruptedException {
    File packageJson = getPackageJson(dependency);
    if (ValidationUtils.isValidFile(packageJson)) {
      logger.debug("package.json file already exists: {}", packageJson);
    } else {
      File moduleDir = getModuleDir(dependency);
      if (!ValidationUtils.isValidPath(moduleDir) ) {
        logger.debug("Invalid module directory: {}", moduleDir);
        return;
      }
      String packageSpec = getPackageSpec(dependency);
      List<String> command = List.of(NPM_CMD, "view", packageSpec, "--json");
      CommandUtils.CmdResponse response = runNpmView(moduleDir, command);
      int exitCode = response.getExitCode();
      if (exitCode != 0) {
        throw new IOException("npm view failed for " + packageSpec + " (exit " + exitCode + ")");
      }
      List<String> lines = response.getJsonLines();
      if (lines != null && !lines.isEmpty()) {
        String json = String.join(EMPTY_STRING, lines);
        FileUtils.writeStringToFile(packageJson, json, StandardCharsets.UTF_8);
      }
    }
  }

  /**
   * Null unless the manifest path is non-blank and both the manifest file and its parent exist.
   */
  private File getModuleDir(Dependency dependency) {
    String manifestPath = dependency.getManifestPath();
    if (StringUtils.isNotBlank(manifestPath)) {
      File manifestFile = new File(manifestPath);
      if (manifestFile.exists()) {
        File parentFile = manifestFile.getParentFile();
        if (parentFile.exists()) {
          return parentFile.getAbsoluteFile();
        }
      }
    }
    return null;
  }

  /**
   * Mirrors getPackageDir but under packageJsons, and it creates the folder on each call.
   */
  private File getPackageJsons(Dependency dependency) {
    String packageSubDir = getPackageSubDir(dependency);
    File packageJsons = TempDirUtils.js().resolve(PACKAGE_JSONS).resolve(packageSubDir).toFile();
    packageJsons.mkdirs();
    return packageJsons;
  }

  private String getPackageSpec(Dependency dependency) {
    String groupId = dependency.getGroupId();
    String version = dependency.getVersion();
    return String.join(STRUDEL, groupId, version);
  }

  /**
   * Creates <js temp dir>/packages/<groupId>/<version> if absent; the tarball and its extracted
   * contents both live here.
   */
  private File getPackageDir(Dependency dependency) {
    String packageSubDir = getPackageSubDir(dependency);
    File packageDir = TempDirUtils.js().resolve(PACKAGES).resolve(packageSubDir).toFile();
    packageDir.mkdirs();
    return packageDir;
  }

  private String getPackageSubDir(Dependency dependency) {
    String groupId = dependency.getGroupId();
    String version = dependency.getVersion();
    return String.join(SLASH, groupId, version);
  }
}
