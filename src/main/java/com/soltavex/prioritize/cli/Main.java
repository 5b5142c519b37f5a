/*
 * Command-line entry point for the reachability command. Picocli fills the option fields, then
 * call reads the update request file and builds a configuration and a language set. It runs a
 * PrioritizeClient over the request's dependencies, puts the enriched dependencies back into the
 * request and writes the request to the output directory. Exit code 0 means the request was
 * written; 1 means the input file could not be read.
 */
package com.soltavex.prioritize.cli;

import com.soltavex.prioritize.cli.utils.CliUtils;
import com.soltavex.prioritize.common.client.PrioritizeClient;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.ConfigUtils;
import com.soltavex.prioritize.common.utils.InputUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.DependencyInfo;

import picocli.CommandLine;

@CommandLine.Command(name = "reachability", mixinStandardHelpOptions = true, description = "Perform reachability analysis")
class Main implements Callable<Integer> {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    @CommandLine.Option(names = {"-r", "--updateRequest"}, required = true, description = "Update request file")
    private Path updateRequest;

    @CommandLine.Option(names = {"-d", "--srcDir"}, required = true, description = "Sources root directory")
    private Path srcRoot;

    @CommandLine.Option(names = {"-o", "--outputDir"}, description = "Output directory")
    private Path outputDir;

    /**
     * Takes comma-separated names; when the option is absent this stays null, which
     * CliUtils.parseLanguages turns into every language.
     */
    @CommandLine.Option(names = {"-l", "--languages"}, split = ",", arity = "1", description = "Languages to analyze reachability")
    private Set<String> languages;

    @CommandLine.Option(names = {"-s", "--serviceUrl"}, defaultValue = "https://saas.whitesourcesoftware.com/agent", description = "Service URL")
    private String serviceUrl;

    /**
     * When the token is not given on the command line, initJwt fills it from the environment
     * before the configuration is built.
     */
    @CommandLine.Option(names = {"-j", "--jwtToken"}, description = "JWT token")
    private String jwtToken;

    @CommandLine.Option(names = "--cloudStorage", description = "Mend cloud storage service enabled")
    private boolean cloudStorage;

    @Override
    public Integer call() throws Exception {
        // initJwt must run before getConfig, because getConfig receives jwtToken as it stands at
        // that point.
        ConfigUtils.initProxy();
        initJwt();

        UpdateInventoryRequest updateInventoryRequest = InputUtils.readUpdateRequestFile(updateRequest);
        // A null result means the file could not be read, so returning 1 skips the analysis and
        // writes no output.
        if (updateInventoryRequest == null) {
            logger.warn("Unable to read update request file {}", updateRequest);
            return 1;
        }

        PrioritizeRequest.Configuration configuration = ConfigUtils.getConfig(updateInventoryRequest, serviceUrl, outputDir, jwtToken, cloudStorage);
        Set<Language> parsedLanguages = CliUtils.parseLanguages(languages);
        Set<DependencyInfo> dependencyInfos = InputUtils.getDependencyInfos(updateInventoryRequest);
        PrioritizeClient prioritizeClient = new PrioritizeClient(parsedLanguages, dependencyInfos, srcRoot, configuration);
        Collection<DependencyInfo> enrichedDepInfos = prioritizeClient.prioritize();
        CliUtils.enrichUpdateRequest(updateInventoryRequest, enrichedDepInfos);
        CliUtils.writeUpdateRequest(outputDir, updateInventoryRequest);
        return 0;
    }

    private void initJwt() {
        if (jwtToken == null) {
            jwtToken = ConfigUtils.getJwtEnv();
        }
    }

    public static void main(String... args) {
        Main main = new Main();
        CommandLine commandLine = new CommandLine(main);
        // execute runs call and turns its return value into the exit code; a thrown exception is
        // reported as a nonzero code instead of propagating.
        int exitCode = commandLine.execute(args);
        System.exit(exitCode);
    }

}
