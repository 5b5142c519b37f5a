/*
 * Writes to disk the Python layout used by the job tests and builds the matching DependencyInfo
 * objects, all in the constructor. It creates a project under proj, plus alpha and beta under
 * site-packages, each with a dist-info RECORD listing its files. alpha is the only top-level
 * dependency and beta is its child. Every vulnerability carries its file as a relativePath in the
 * JSON extra data of its entities. Tests reuse dependency, vulnerability and write to add further
 * packages.
 */
package com.soltavex.prioritize.language.python;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.AgentProjectInfo;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.DependencyType;
import org.whitesource.agent.api.model.VulnerabilityInfo;
import org.whitesource.agent.api.model.VulnerableEntity;

/**
 * A project importing package alpha, whose core module imports package beta, installed in a
 * site-packages folder with their RECORD files, and a request naming both with vulnerabilities.
 */
public class PythonFixture {

    public final Path project;
    public final Path sitePackages;
    public final DependencyInfo alpha;
    public final DependencyInfo beta;

    public PythonFixture(Path dir) throws IOException {
        project = dir.resolve("proj");
        sitePackages = dir.resolve("site-packages");
        // main.py reaches beta through alpha. It also imports the project module app.helpers,
        // whose import of os has no file here.
        write(project.resolve("main.py"), "import alpha\nfrom app import helpers\n");
        write(project.resolve("app/__init__.py"), "");
        write(project.resolve("app/helpers.py"), "import os\n");
        write(sitePackages.resolve("alpha/__init__.py"), "from alpha.core import run\n");
        // The import of beta.vuln in core.py is the only link from alpha to beta; without it
        // nothing in beta is reached.
        write(sitePackages.resolve("alpha/core.py"), "import beta.vuln\n\ndef run():\n    pass\n");
        write(sitePackages.resolve("alpha-1.0.dist-info/RECORD"), "alpha/__init__.py,,\nalpha/core.py,,\n");
        write(sitePackages.resolve("beta/__init__.py"), "");
        write(sitePackages.resolve("beta/vuln.py"), "x = 1\n");
        write(sitePackages.resolve("beta/safe.py"), "");
        // RECORD lists safe.py but not gone.py, which is never written either. This is what
        // separates the reached, unreached and missing vulnerabilities.
        write(sitePackages.resolve("beta-2.0.dist-info/RECORD"), "beta/__init__.py,,\nbeta/vuln.py,,\nbeta/safe.py,,\n");
        alpha = dependency("alpha", "1.0", "a1", vulnerability("CVE-A", "alpha/core.py"));
        beta = dependency("beta", "2.0", "b2", vulnerability("CVE-REACHED", "beta/vuln.py"),
                vulnerability("CVE-UNREACHED", "beta/safe.py"), vulnerability("CVE-NO-ELEMENTS"),
                vulnerability("CVE-MISSING", "beta/gone.py"));
        // beta is attached only as alpha's child, so a run given just alpha still analyses beta.
        alpha.getChildren().add(beta);
    }

    /**
     * Wraps alpha in a single project of an update request. writeRequest stores that request as
     * Gson JSON in the given file and returns the file's path.
     */
    public UpdateInventoryRequest request() {
        UpdateInventoryRequest request = new UpdateInventoryRequest();
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        projectInfo.getDependencies().add(alpha);
        request.getProjects().add(projectInfo);
        return request;
    }

    public Path writeRequest(Path file) throws IOException {
        return Files.writeString(file, new Gson().toJson(request()));
    }

    DependencyInfo dependency(String name, String version, String sha1, VulnerabilityInfo... vulnerabilities) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setGroupId(name);
        // The artifact id takes the wheel file name form, for example alpha-1.0-py3-none-any.whl.
        // The system path is the dist-info folder, for example site-packages/alpha-1.0.dist-info,
        // and tests override it for conda and egg-info packages.
        dependencyInfo.setArtifactId(name + "-" + version + "-py3-none-any.whl");
        dependencyInfo.setVersion(version);
        dependencyInfo.setSha1(sha1);
        dependencyInfo.setDependencyType(DependencyType.PYTHON);
        dependencyInfo.setSystemPath(sitePackages.resolve(name + "-" + version + ".dist-info").toString());
        dependencyInfo.getVulnerabilities().addAll(List.of(vulnerabilities));
        return dependencyInfo;
    }

    /**
     * Given no paths, as for CVE-NO-ELEMENTS, the vulnerability has no entities. Each path becomes
     * one entity whose extra data is JSON such as {"relativePath":"beta/vuln.py"}.
     */
    static VulnerabilityInfo vulnerability(String name, String... relativePaths) {
        VulnerabilityInfo vulnerabilityInfo = new VulnerabilityInfo();
        vulnerabilityInfo.setName(name);
        for (String relativePath : relativePaths) {
            VulnerableEntity entity = new VulnerableEntity();
            entity.setExtraData(new Gson().toJson(Map.of("relativePath", relativePath)));
            vulnerabilityInfo.getVulnerableEntities().add(entity);
        }
        return vulnerabilityInfo;
    }

    /**
     * Missing parent folders are created first, so nested paths can be written in one call; an
     * existing file is overwritten.
     */
    public static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
