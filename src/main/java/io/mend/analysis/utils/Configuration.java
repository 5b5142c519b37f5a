/*
 * Holds the analysis engine's process-wide settings in one lazily created singleton whose field
 * initializers carry the defaults. Construction overlays environment variables in two passes:
 * first a fixed set of named variables, each parsed by its own rule, then a reflective pass that
 * derives a variable name for every non-static, non-final field and parses its text into the
 * field's type, so the reflective pass wins when both touch one field. The plain getters and
 * setters guard each value with the private $lock, while the path-handling methods synchronize on
 * the instance and create the temporary, diagnostic and incremental directories on first request.
 * Two static lists describe active and retired feature flags, with their defaults, whether a
 * change needs a full scan, and, for active flags, a setter and the environment variable names.
 */
package io.mend.analysis.utils;

import ch.qos.logback.classic.Level;

import com.google.common.base.Strings;

import io.mend.core.Language;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.SimpleValueParsing;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

/**
 * Lombok turns this annotation into a static final log field; being static and final, it is
 * skipped both by the reflective environment pass and by logAllConfigurationValues.
 */
@Slf4j
@DoNotObfuscate
public class Configuration {

    /**
     * Public, so other code can look up this variable name; none of the methods here reads it.
     */
    public static final String ACTIVATE_DIAGNOSTIC = "MEND_ACTIVATE_DIAGNOSTIC";
    /**
     * Names of the variables read one by one at the start of setFieldsFromEnvironmentValues. These
     * lookups run before the reflective per-field pass, so a field that also has a derived
     * variable set can still be overwritten later in the same call.
     */
    private static final String MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR = "MEND_SAST_CUSTOM_RULES_DIR";
    private static final String USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS = "MEND_USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS";
    private static final String LOG_LEVEL = "MEND_LOG_LEVEL";
    private static final String DELETE_TEMP_DIR = "MEND_DELETE_TEMP_DIRECTORY";
    private static final String ENFORCE_INCREMENTAL = "MEND_SAST_ENFORCE_INCREMENTAL";
    private static final String MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION = "MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION";
    private static final String MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH = "MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH";
    private static final String MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC = "MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC";
    private static final String MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC = "MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC";
    private static final String DEAD_CODE_ANALYSIS = "DEAD_CODE_ANALYSIS";
    /**
     * These three names end in mixed case, and System.getenv matches names case-sensitively on
     * Linux and macOS, so the exact spelling must be kept.
     */
    private static final String MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP = "MEND_SAST_CONFIG_SaveSarifResultsToTmp";
    private static final String MEND_SAST_CONFIG_SARIF_FILE = "MEND_SAST_CONFIG_SarifFile";
    private static final String MEND_SAST_CONFIG_ERROR_FILE = "MEND_SAST_CONFIG_ErrorFile";

    //object for locking in getters and setters:
    private final Object $lock = new Object();

    /**
     * Holds the singleton once getInstance has built it; resetInstanceForTests sets it back to
     * null. Because it is static, the reflective environment pass never writes it and
     * logAllConfigurationValues never prints it.
     */
    private static Configuration INSTANCE = null; // for getInstance()

    // configuration values, with their defaults:

    private String cacheDir;
    /**
     * Entity-count limits for in-heap cache entries. Like every other non-static, non-final field
     * here, each can also be set through the reflective environment pass.
     */
    private int cacheArFileNumOfHeapEntities = 1000;
    /**
     * With Long.MAX_VALUE as the cap, no long volume can exceed it until a setter or an
     * environment variable lowers it.
     */
    private long cacheArFileMaxHeapVolume = Long.MAX_VALUE;
    private int cacheStateNumOfHeapEntities = 10_000;
    private long cacheStateMaxHeapVolume = Long.MAX_VALUE;
    /**
     * The 15L literal makes the whole product long: 15 * 1024 * 1024 * 1024 = 16,106,127,360, far
     * above Integer.MAX_VALUE (2,147,483,647), so an int product would overflow before the
     * assignment widened it.
     */
    private long cacheCloseOnLowDiskThresholdBytes = 15L * 1024 * 1024 * 1024; // 15GB
    private long cacheCloseOnLowDiskThresholdPercent = 15; // 15% default
    /**
     * Also written by the setter of the "gen2.engine.use.hit.limits.in.analysis.state" entry in
     * FEATURE_FLAG_DESCRIPTORS.
     */
    private boolean useHitLimitsInAnalysisState = false;

    /**
     * Taken from the java.io.tmpdir system property as it stands. Only setSolverDebugDir
     * canonicalizes, so this default may still contain symbolic links.
     */
    private String solverDebugDir = System.getProperty("java.io.tmpdir");
    /**
     * Evaluated during field initialization, before the constructor body runs, by parsing
     * DEFAULT_SOLVER_DEBUG_LEVEL; a name that is not a SolverDebugLevel constant yields INFO.
     */
    private SolverDebugLevel solverDebugLevel = mkDefaultSolverDebugLevel();
    /**
     * Replaced from the LOG_LEVEL variable when it is non-empty, with INFO as the fallback for
     * unknown text.
     */
    private Level logLevel = Level.INFO;

    /**
     * Prefix for the directory getTempDir creates; Files.createTempDirectory appends a random
     * suffix, so two runs on the same machine get different directories.
     */
    public static final String SAST_TEMP_DIR_PREFIX = "sast_temp_";
    /**
     * Stays null until getTempDir creates a directory or setTempDir supplies one. getTempDir fills
     * it before using it, so that getter never returns null.
     */
    private String tempDir = null;
    private boolean deleteTempDir = true; // set to false if DEFAULT_SOLVER_DEBUG_LEVEL is TRACE and MEND_DELETE_TEMP_DIRECTORY is not set

    /**
     * Active feature flags. Each entry pairs a dotted flag name with a default, whether an
     * environment variable may override it, whether changing it requires a full scan, and a setter
     * that writes the matching field directly without taking $lock. The list is an ArrayList copy
     * of List.of, so entries can be added or removed at runtime, and each defaultValue is stored
     * separately from the initializer of the field its setter writes.
     */
    public static final List<FeatureFlagDescriptor> FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(List.of(
            new FeatureFlagDescriptor(
                "3x.engine.resolveValueOfStaticConstForCVC", false, true, true,
                (value, config) -> config.resolveValueOfStaticConstForCVCEnabled = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.normalizeTmpVarNamesInTraces", false, true, true,
                (value, config) -> config.normalizeTmpVarNamesInTraces = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.useTraceFinderV2", false, true, true,
                (value, config) -> config.useTraceFinderV2 = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.generateSarifFragmentPerSourceBasedOnPhysicalLocation", false, true, true,
                (value, config) -> config.generateSarifFragmentPerSourceBasedOnPhysicalLocation = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.javascript.nonUserInputEntries", true, true, true,
                (value, config) -> config.nonUserInputEntries = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.createEntryPointsForAllPublicMethods", false, true, true,
                (value, config) -> config.createEntryPointsForAllPublicMethods = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.publicMethodEntryPointsArgumentsTainted", false, true, true,
                (value, config) -> config.publicMethodEntryPointArgumentsTainted = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.logEntryCandidates", false, true, false,
                (value, config) -> config.logEntryCandidates = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.logCallGraphsOnFileLevel", false, true, false,
                (value, config) -> config.logCallGraphsOnFileLevel = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.relevantTypeWidening", false, false, true,
                (value, config) -> config.relevantTypeWidening = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.correctedTaintSourceIdentification", false, true, true,
                (value, config) -> config.correctedTaintSourceIdentification = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.jest.name.mapper.js", false, true, false,
                (value, config) -> config.jestNameMapper = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.ts.config.name.mapper.js", false, true, true,
                (value, config) -> config.tsConfigNameMapper = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.use.hit.limits.in.analysis.state", false, true, false,
                (value, config) -> config.useHitLimitsInAnalysisState = value
            ),
            new FeatureFlagDescriptor(
                    "gen2.engine.cpp.resolve.includes.locally.to.all.files", false, true, true,
                    (value, config) -> config.cppResolveIncludesLocallyToAllFiles = value
            ),
            new FeatureFlagDescriptor(
                    "gen2.engine.cxx.allow.compiler.options.via.config", false, true, true,
                    (value, config) -> config.cxxAllowCompilerOptionsViaConfig = value
            ),
            new FeatureFlagDescriptor(
                    "gen2.engine.java.support.isolated.calls", false, true, true,
                    (value, config) -> config.javaSupportIsolatedCalls = value
            )
    ));

    /**
     * Not covered by FEATURE_FLAG_DESCRIPTORS; it changes only through its setter or the
     * reflective environment pass.
     */
    private boolean allBatchesCache = true;
    /**
     * From here down to tsConfigNameMapper, every field except collectCandidatesConfig is also
     * written by a setter in FEATURE_FLAG_DESCRIPTORS, in addition to its own locked accessor.
     */
    private boolean resolveValueOfStaticConstForCVCEnabled = false;
    private boolean normalizeTmpVarNamesInTraces = true;
    private boolean nonUserInputEntries = false;
    private boolean useTraceFinderV2 = true;
    private boolean generateSarifFragmentPerSourceBasedOnPhysicalLocation = false;
    private boolean createEntryPointsForAllPublicMethods = false; // feature flag allowing to produce an entry point for each public method
    private boolean publicMethodEntryPointArgumentsTainted = false; // feature flag determining whether for entry points belonging to public methods the arguments are tainted or not
    private boolean logEntryCandidates = false; // feature flag allowing to log a list of all entry point candidates found in a repository
    private boolean logCallGraphsOnFileLevel = false; // feature flag allowing to log the call graph on a file level per entry point undergoing analysis
    private boolean relevantTypeWidening = true; // feature flag for relevant type widening
    private boolean correctedTaintSourceIdentification = false; // feature flag for corrected taint source identification
    /**
     * Read twice: shouldCollectCandidates reads it without $lock, isCollectCandidatesConfig reads
     * it under $lock.
     */
    private boolean collectCandidatesConfig = false;
    private boolean jestNameMapper = false;
    private boolean tsConfigNameMapper = false;

    /**
     * Retired flags, each with its name, the last default it had, whether changing it required a
     * full scan, and the sprint identifier in which it left the code. No setter is attached, so
     * these entries describe flags and cannot change any field; the list is a mutable ArrayList
     * like the active one.
     */
    public static final List<RemovedFeatureFlagDescriptor> REMOVED_FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(List.of(
            new RemovedFeatureFlagDescriptor("3x.engine.multithreading", true, false, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.retroactiveTainting", true, true, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.logExcludedAndAnalyzedFiles", true, false, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.java.jsp", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.csharp.webForms", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.csharp.razor", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.incremental.shortcut", true, false, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.candidates.declarations", false, false, "2025.3.1"),
            new RemovedFeatureFlagDescriptor("gen2.engine.generic.entry.finder.js", false, true, "2025.6.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.python.curlyTemplates", true, true, "2026.1.1"),
            new RemovedFeatureFlagDescriptor("gen2.engine.low.probability.findings", true, true, "2026.1.1"),
            new RemovedFeatureFlagDescriptor("gen2.engine.cache.close.on.low.disk", true, false, "2026.1.1"),
            new RemovedFeatureFlagDescriptor("gen2.engine.cpp.incremental.ast.generation", true, false, "2026.1.1"),
            new RemovedFeatureFlagDescriptor("gen2.engine.entry.finder.incremental.js", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.type.incremental", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.callbackAnalysis", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.candidates.collection", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.log.js.name.mappers.js", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.resolution.with.file.summaries", true, false, "2026.1.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.js.angular.component.support", true, false,"2026.1.2")
    ));

    /**
     * Set through setDiagnosticScan. It alone gates getDiagnosticScanPhaseQueryFile, and together
     * with isDiagnosticToolActivated it gates getDiagnosticDir.
     */
    private boolean isDiagnosticScan = false;
    /**
     * Turned on by activateDiagnostic; once true, getDiagnosticDir creates and returns a directory
     * even when isDiagnosticScan is false.
     */
    private boolean isDiagnosticToolActivated = false;
    /**
     * Stored canonicalized by its setter, but returned only while isDiagnosticScan is true.
     */
    private Path diagnosticScanPhaseQueryFile = null;
    public static final String SAST_DIAGNOSTIC_DIR_PREFIX = "sast_diagnostic";
    /**
     * Null until getDiagnosticDir creates one lazily or setDiagnosticDir supplies a canonical
     * path.
     */
    private String diagnosticDir = null;
    private boolean deleteDiagnosticDir = true;

    private boolean fullScan = true;
    /**
     * 20,000 ms, that is 20 seconds.
     */
    private long minTimeForIncrementalScanMs = 20_000L;
    private int minPercentForIncrementalScan = 50;

    private boolean disableFullScanOptimization = false; // if set to true shall never scan the diff files only, always process the full scan.

    private String incrementalDir = null; // directory to which the incremental information is temporarily written


    private long maxTimeForJSTranspilerSec = 3600; // 1 hour
    /**
     * 4 * 3600 = 14,400 seconds. As with the JavaScript limit above, its dedicated variable
     * replaces the value only with a positive integer.
     */
    private long maxTimeForRustAstCreatorSec = 4 * 3600; // 4 hours

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private long maxFileSizeBytes = 1024*1024; // 1MB
    private int maxLineSize = 1024;

    private boolean visitUnsupportedToken = true;
    private boolean deadCodeAnalysis = true;
    private boolean treatIdentifierCallbackAsTarget = false;
    private boolean remediationProcedure = true;
    private int minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod = 1;
    private boolean resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation = false;
    private boolean javaSkipNonConstructorInitCode = false;
    private boolean javaSkipEnumConstantConstructorCalls = true;
    private boolean enableLazy = true;
    private boolean useTaintTransformerDefaultSemantics = false;

    private int maxComponentDetailSegments = 3;

    private int numberOfThreads = 0;
    private boolean useProxy = true;
    private boolean enableSupportForJavaFrameworkNetty = false;
    private boolean enableSupportForFrameworkJuliet = true;
    private int filesLimit = -1;

    private boolean filterByExternalTypeInfoWhenStaticallyResolvingTypes = true;

    private int maxSubtypesToUseWhenAddingTypesFromDeclarations = 10;

    private boolean arTypeProxyCachesNamesOfAccessibleTypes = true;

    private int regexProgressBatchSize = 1000;

    private boolean computeJustOneTracePerSinkSourcesPair = false;
    private int traceFindingMaxPrefixLengthToCheckForEquivalence = 4; // maximal length of prefix to check for equivalence between siblings

    /**
     * Has a getter but no setter, so inside this class only the reflective environment pass in
     * setFieldsFromEnvironmentValues can change it.
     */
    private String usePreconfiguredConfigFile = null;

    private boolean requireProjectDirIndicatorFile = false;

    /**
     * Default of 300. Its dedicated variable replaces it only with a positive integer, so "0",
     * "-5" or "abc" there keeps 300; the reflective pass uses its own parsing instead.
     */
    private int maxNumOfEntriesPerBatch = 300;
    /**
     * The constructor forces this to true after the first environment pass whenever sarifFile is
     * set at that point.
     */
    private boolean saveSarifResultsToTmp = false;
    /**
     * Full path of the SARIF output; while it is null, getSarifFileAsPathOrNull returns null.
     */
    private String sarifFile;
    private String errorFile;

    /**
     * Public and non-final, so besides its locked accessors it can be read or written directly
     * without $lock, and the reflective environment pass sets it just like the private fields.
     */
    public boolean preventSystemExitAfterAnalysis = false;

    private boolean activateThreadMonitoring = false;

    /**
     * Set from its dedicated variable only when that variable is non-empty; an empty or unset
     * variable keeps the current value.
     */
    private String customRulesDir = null;

    /**
     * 10 * 60 * 1000 = 600,000 ms; the L suffix keeps the arithmetic in long.
     */
    private long loggerWatchdogWaitingTimeMillis = 10 * 60 * 1000L; // 10 minutes by default

    private String additionalEntryPoints = null; // default to null, if not null, shall be public, all, or sources-and-sinks

    /**
     * The three spellings named in the comment on additionalEntryPoints; setAdditionalEntryPoints
     * stores any string without checking it against them.
     */
    public static final String ADDITIONAL_ENTRY_POINTS__PUBLIC = "public";
    public static final String ADDITIONAL_ENTRY_POINTS__ALL = "all";
    public static final String ADDITIONAL_ENTRY_POINTS__SOURCES_AND_SINKS = "sources-and-sinks";

    private String debugLanguage = null;

    private boolean analyzeAllEntryPointsLocally = false;
    private boolean analyzeBackupEntryPointsLocally = true;
    private boolean logExcludedAndAnalyzedFiles = true;

    /**
     * When non-null, every later call of setFieldsFromEnvironmentValues() first hands the scenario
     * to SpeedVsRecallScenarioAdaptation, which adapts this configuration before the environment
     * variables are applied again.
     */
    private String speedVsRecallScenario;
    /**
     * Left at the primitive default false unless a setter or the reflective environment pass
     * changes it.
     */
    private boolean includeLowProbabilityFindings;

    private boolean useTypeBasedIncremental = true;
    private boolean resolveCallbackArgumentsForPython = false;

    /**
     * Primitive default false; its dedicated variable is parsed with Boolean.valueOf when
     * non-empty.
     */
    private boolean enforceIncremental;

    private boolean cppMainMethodArgumentsAreTainted;
    private boolean gzipCppParseJsons = true;
    private boolean findLanguageSpecificEntryPointsAsynchronouslyIfPossible = true;
    private boolean findLanguageAgnosticEntryPointsAsynchronously = true;
    private boolean logClangOutputOnInfoLevel = false;
    private int maximalTypesResolvedFromDeclarations = 10;

    /**
     * Kept as plain text; nothing here checks it against known language levels.
     */
    private String cppLanguageLevel = "c++17";
    private int cppAstCleaningMaxPathWeight = 3;
    private int maxCppAstGenerationThreads = 15;
    private boolean cppDoFileBufferingRatherThanPipeBuffering = false;
    private boolean cppUseMemoryMappedForFileBuffering = false;
    private boolean cppRemoveUnusedAstNodes = true;
    private boolean cppResolveIncludesLocallyToAllFiles = false;

    private boolean fillArToGraphDatabase = false;

    private int maxThreadFlowLengthOrZero = 0;

    private boolean logTaintSources = false;

    private boolean worklistLevelManagedAsQueueRatherThanStack = false;


    private boolean activateRegexAnalysis = false;

    /**
     * Like cppResolveIncludesLocallyToAllFiles and javaSupportIsolatedCalls, also written by a
     * setter in FEATURE_FLAG_DESCRIPTORS.
     */
    private boolean cxxAllowCompilerOptionsViaConfig = false;
    private boolean javaSupportIsolatedCalls = false;
    private boolean activateLogicAllowingUseOfTaintSourceAsMainLocation = true;

    // end of configuration values

    // singleton architecture
    private Configuration() {
        // reading env values
        setFieldsFromEnvironmentValues(true);

        // Runs after the whole first environment pass, so a SARIF path from either the dedicated
        // variable or the reflective pass forces saveSarifResultsToTmp to true, even when its own
        // variable said false. Later calls of setFieldsFromEnvironmentValues() do not repeat this
        // rule, and neither does setSarifFile.
        if (null != sarifFile) {
            saveSarifResultsToTmp = true;
        }
    }

    /**
     * Overwrites all fields for which an environment variable exists, by the values of that environment variables.<br>
     * <br>
     * For environment variable name construction, see: {@link HeuristicLimits#mkEnvVarNameForField(String)}.<br>
     * <br>
     * This method does not overwrite fields for which no environment variables exist.
     */
    public void setFieldsFromEnvironmentValues() {
        // Passes false, so a configured speed-vs-recall scenario is applied first and only values
        // that actually change are logged at info level.
        setFieldsFromEnvironmentValues(false);
    }

    private void setFieldsFromEnvironmentValues(boolean firstCall) {
        // Skipped during construction, when the scenario field still holds its null initializer.
        // On later calls the adaptation runs first, so the environment variables read below
        // override whatever the scenario set.
        if (!firstCall) {
            String speedVsRecallScenario = getSpeedVsRecallScenario();
            if (null != speedVsRecallScenario) {
                SpeedVsRecallScenarioAdaptation speedVsRecallScenarioAdaptation = SpeedVsRecallScenarioAdaptation.mk(speedVsRecallScenario);

                speedVsRecallScenarioAdaptation.adaptConfiguration(this);
            }
        }

        // Unset and empty are treated alike: the current value stays.
        String customRulesDirValue = System.getenv(MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR);
        if (!Strings.isNullOrEmpty(customRulesDirValue)) {
            customRulesDir = customRulesDirValue;
        }
        log.debug("Global var: {}={}", "customRulesDir", customRulesDir);

        String taintTransformerValue = System.getenv(USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS);
        // Boolean.valueOf yields true only for "true" in any letter case, so text such as "1" or
        // "yes" sets the field to false.
        if (!Strings.isNullOrEmpty(taintTransformerValue)) {
            useTaintTransformerDefaultSemantics = Boolean.valueOf(taintTransformerValue);
        }
        log.debug("Global var: {}={}", "useTaintTransformerDefaultSemantics", useTaintTransformerDefaultSemantics);

        String logLevelValue = System.getenv(LOG_LEVEL);
        // Level.toLevel maps known level names and falls back to INFO otherwise, e.g. "debug"
        // gives DEBUG while "verbose" gives INFO.
        if (!Strings.isNullOrEmpty(logLevelValue)) {
            logLevel = Level.toLevel(logLevelValue, Level.INFO);
        }
        log.debug("Global var: {}={}", "logLevel", logLevel);

        String deleteTempDirValue = System.getenv(DELETE_TEMP_DIR);
        // Three cases: an unset or empty variable while DEFAULT_SOLVER_DEBUG_LEVEL is exactly
        // "TRACE" turns deletion off; a set variable stores its Boolean.valueOf result; an unset
        // variable with any other level leaves the field as it is, true by default.
        if (Strings.isNullOrEmpty(deleteTempDirValue)
            && Objects.equals("TRACE", mkDefaultSolverDebugLevelAsString())
        ) {
            deleteTempDir = false;
        }
        else if (!Strings.isNullOrEmpty(deleteTempDirValue)) {
            deleteTempDir = Boolean.valueOf(deleteTempDirValue);
        }
        log.debug("Global var: {}={}", "deleteTempDir", deleteTempDir);

        String enforceIncrementalValue = System.getenv(ENFORCE_INCREMENTAL);
        if (!Strings.isNullOrEmpty(enforceIncrementalValue)) {
            enforceIncremental = Boolean.valueOf(enforceIncrementalValue);
        }
        log.debug("Global var: {}={}", "enforceIncremental", enforceIncremental);

        String disableFullScanOptimizationValue = System.getenv(MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION);
        if (!Strings.isNullOrEmpty(disableFullScanOptimizationValue)) {
            disableFullScanOptimization = Boolean.valueOf(disableFullScanOptimizationValue);
        }
        log.debug("Global var: {}={}", "disableFullScanOptimization", disableFullScanOptimization);

        // getIntValueForEnvVar returns -1 for unset, empty or non-numeric text, and the > 0 test
        // also drops 0 and negatives: "500" sets 500, while "0" or "abc" keeps the current value.
        int maxEntriesValue = getIntValueForEnvVar(MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH);
        if (maxEntriesValue > 0) {
            maxNumOfEntriesPerBatch = maxEntriesValue;
        }
        log.debug("Global var: {}={}", "maxNumOfEntriesPerBatch", maxNumOfEntriesPerBatch);

        // Same positive-only rule; the int result widens into the long field.
        int jsTranspilerValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC);
        if (jsTranspilerValue > 0) {
            maxTimeForJSTranspilerSec = jsTranspilerValue;
        }
        log.debug("Global var: {}={}", "maxTimeForJSTranspilerSec", maxTimeForJSTranspilerSec);
        int rustAstValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC);
        if (rustAstValue > 0) {
            maxTimeForRustAstCreatorSec = rustAstValue;
        }
        log.debug("Global var: {}={}", "maxTimeForRustAstCreatorSec", maxTimeForRustAstCreatorSec);

        String deadCodeValue = System.getenv(DEAD_CODE_ANALYSIS);
        // Parsed with Boolean.valueOf, so any non-empty text other than "true" in some letter case
        // sets the field to false.
        if (!Strings.isNullOrEmpty(deadCodeValue)) {
            this.deadCodeAnalysis = Boolean.valueOf(deadCodeValue);
        }
        log.debug("Global var: {}={}", "deadCodeAnalysis", deadCodeAnalysis);

        String saveSarifValue = System.getenv(MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP);
        // An explicit false here can still be overridden by the constructor when a SARIF file path
        // is configured.
        if (!Strings.isNullOrEmpty(saveSarifValue)) {
            saveSarifResultsToTmp = Boolean.valueOf(saveSarifValue);
        }
        log.debug("Global var: {}={}", "saveSarif", saveSarifResultsToTmp);

        String sarifFileValue = System.getenv(MEND_SAST_CONFIG_SARIF_FILE);
        if (!Strings.isNullOrEmpty(sarifFileValue)) {
            sarifFile = sarifFileValue; // a full path to the output sarif file location
        }
        log.debug("Global var: {}={}", "sarifFilePath", sarifFile);

        String errorFileValue = System.getenv(MEND_SAST_CONFIG_ERROR_FILE);
        if (!Strings.isNullOrEmpty(errorFileValue)) {
            errorFile = errorFileValue; // a full path to the output error file location
        }
        log.debug("Global var: {}={}", "errorFilePath", errorFile);

        // Generic pass over every declared field. It runs after the dedicated variables above, so
        // when a field's derived variable is set too, its value replaces the one read earlier in
        // this call.
        for (Field field : this.getClass().getDeclaredFields()) {
            // The mask test skips any field that is final, static or both, which covers the
            // constants, $lock, log, INSTANCE and both descriptor lists.
            if (0 != (field.getModifiers() & (Modifier.FINAL | Modifier.STATIC))) {
                // ignore constants and static fields
                continue;
            }

            // The variable name comes from HeuristicLimits.mkEnvVarNameForField, so its form is
            // set there and not here.
            String envVarName = HeuristicLimits.mkEnvVarNameForField(field.getName());

            String valAsString = System.getenv(envVarName);
            // Only an unset variable is skipped here; an empty string still reaches the parser.
            if (null != valAsString) {
                // set field to parsed value:
                Object val = SimpleValueParsing.parseAsOrNull(valAsString, field.getType(), "env var " + envVarName);
                if (null != val) {
                    // Needed because the fields are private; without it field.get and field.set
                    // would throw IllegalAccessException.
                    field.setAccessible(true);
                    try {
                        // Compared before the write, so the log decision below can tell whether
                        // the variable changed anything.
                        boolean valuesDiffer = !Objects.equals(val, field.get(this));
                        field.set(this, val);
                        // The first call logs every value supplied by a variable; later calls log
                        // only real changes, so repeated refreshes with the same environment stay
                        // quiet.
                        if (firstCall || valuesDiffer) {
                            log.info("Setting configuration '{}' from environment variable '{}': {}",
                                field.getName(), envVarName, valAsString
                            );
                        }
                    } catch (Exception ex) {
                        // A failed write is logged together with the exception, and the loop goes
                        // on with the next field.
                        log.warn("Unable to set configuration '{}' from environment variable '{}' using value '{}'",
                            field.getName(), envVarName, valAsString,
                            ex
                        );
                    }
                }
            }
        }
    }

    /**
     * Returns -1 as the marker for "no usable value": unset, empty or non-numeric text. Text such
     * as "12abc", or a number beyond int range like "3000000000", makes parseInt throw and also
     * gives -1; callers accept only results above zero.
     */
    private static int getIntValueForEnvVar(String envVarName) {
        String value = System.getenv(envVarName);

        if (Strings.isNullOrEmpty(value)) {
            return -1;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error("Global var {} is not a number.", envVarName);
            return -1;
        }
    }

    /**
     * Static synchronized, so concurrent first callers share the class monitor and the
     * constructor, with its environment reads, runs once per INSTANCE.
     */
    public synchronized static Configuration getInstance() {
        if (Configuration.INSTANCE == null) {
            Configuration.INSTANCE = new Configuration();
        }
        return Configuration.INSTANCE;
    }

    /**
     * Drops the singleton so the next getInstance builds a new one from the current environment;
     * references already handed out keep pointing at the old object.
     */
    public synchronized static void resetInstanceForTests() {
        Configuration.INSTANCE = null;
    }

    /**
     * Builds the singleton if needed, then prints every configuration field with its value at info
     * level in name order.
     */
    public synchronized static void logAllConfigurationValues() {
        val instance = getInstance();

        log.info(">> Configuration values:");

        // getDeclaredFields guarantees no order, so sorting by name gives the same listing on
        // every run.
        Field[] fields = Configuration.class.getDeclaredFields().clone();
        Arrays.sort(fields, Comparator.comparing(Field::getName));

        for (Field field : fields) {
            // Same modifier mask as the environment pass, so the printed fields are those an
            // environment variable can set, minus any synthetic fields.
            if (0 == (field.getModifiers() & (Modifier.FINAL | Modifier.STATIC))) {
                // we're interested only in non-final instance fields, i.e. the configuration values:

                if (field.isSynthetic()) {
                    // skip fields generated by the compiler or by tools
                    continue;
                }

                // Private fields need this before field.get; a read that still fails prints a
                // placeholder with the exception message instead of stopping the listing.
                field.setAccessible(true);
                try {
                    log.info("  {} = {}",
                        field.getName(), field.get(instance)
                    );
                } catch (Exception ex) {
                    log.warn("  {} = <unable to read value: {}>",
                        field.getName(), ex.getMessage()
                    );
                }
            }
        }
    }

    /**
     * Stores the canonical form, an absolute path with symbolic links resolved; if
     * canonicalization throws IOException, the text is kept as given.
     */
    public synchronized void setCacheDir(String cacheDirectory) {
        this.cacheDir = toCanonical(cacheDirectory);
    }

    /**
     * Same canonicalization as setCacheDir; getSolverDebugDir returns the stored form.
     */
    public synchronized void setSolverDebugDir(String solverDebugDir) {
        this.solverDebugDir = toCanonical(solverDebugDir);
    }

    /**
     * Called from a field initializer during construction. SolverDebugLevel.valueOf needs the
     * exact constant name, so any text that names no constant makes the method log a warning and
     * return INFO.
     */
    private synchronized SolverDebugLevel mkDefaultSolverDebugLevel() {
        val resultAsString = mkDefaultSolverDebugLevelAsString();

        try {
            return SolverDebugLevel.valueOf(resultAsString);
        } catch (Exception ex) {
            log.warn("Unable to parse as {}: '{}', reverting to INFO",
                SolverDebugLevel.class.getName(), resultAsString
            );
            return SolverDebugLevel.INFO;
        }
    }

    /**
     * Reads the environment on every call without caching; when DEFAULT_SOLVER_DEBUG_LEVEL is
     * unset the result is "OFF".
     */
    public static String mkDefaultSolverDebugLevelAsString() {
        return System.getenv().getOrDefault("DEFAULT_SOLVER_DEBUG_LEVEL", "OFF");
    }

    /**
     * The first call creates a fresh directory under java.io.tmpdir, named with
     * SAST_TEMP_DIR_PREFIX plus a random suffix, and keeps its canonical path. Each call then runs
     * mkdirs if the directory is missing, so a deleted directory, or one only named through
     * setTempDir, is created before the path is returned.
     */
    public synchronized String getTempDir() {
        if (tempDir == null) {
            tempDir = createDirInTemp(null, SAST_TEMP_DIR_PREFIX);
        }

        File tempDirAsFile = Path.of(tempDir).toFile();

        if (! tempDirAsFile.exists()) {
            tempDirAsFile.mkdirs();
        }
        return tempDir;
    }

    /**
     * Delegates to getTempDir, so it has the same create-on-demand effect.
     */
    public synchronized Path getTempDirAsPath() {
        return Path.of(getTempDir());
    }

    public boolean shouldCollectCandidates() {
        return this.collectCandidatesConfig;
    }

    /**
     * Depends only on the argument, not on any field: true for Language.JavaScript and false for
     * every other language, while a null argument throws NullPointerException.
     */
    public boolean shouldResolveWithFileSummaries(Language language) {
        return language.equals(Language.JavaScript);
    }

    /**
     * Once set, getDiagnosticDir creates and returns a diagnostic directory even when
     * isDiagnosticScan is false.
     */
    public synchronized void activateDiagnostic() {
        isDiagnosticToolActivated = true;
    }

    /**
     * Canonicalizes through the Path overload of toCanonical; the file is stored even while no
     * diagnostic scan is active.
     */
    public synchronized void setDiagnosticScanPhaseQueryFile(Path diagnosticQueryFile) {
        diagnosticScanPhaseQueryFile = toCanonical(diagnosticQueryFile);
    }

    /**
     * A stored file is hidden while the diagnostic scan is off, so callers get null in that case.
     */
    public synchronized Path getDiagnosticScanPhaseQueryFile() {
        if (!isDiagnosticScan()) {
            return null;
        }
        return diagnosticScanPhaseQueryFile;
    }

    public synchronized void setDiagnosticDir(String diagnosticDir) {
        this.diagnosticDir = toCanonical(diagnosticDir);
    }

    /**
     * Returns null unless a diagnostic scan is running or the tool was activated. Otherwise, on
     * first use, it creates the directory sast_diagnostic inside the temp directory and, within
     * it, a new directory whose name is the same prefix plus a random suffix.
     */
    public synchronized String getDiagnosticDir() {
        if (!isDiagnosticScan() && !isDiagnosticToolActivated()) {
            return null;
        }

        if (diagnosticDir == null) {
            diagnosticDir = createDirInTemp(Path.of(getTempDir(), SAST_DIAGNOSTIC_DIR_PREFIX).toString(), SAST_DIAGNOSTIC_DIR_PREFIX);
        }

        return diagnosticDir;
    }

    /**
     * Only valid while a diagnostic mode is on: otherwise getDiagnosticDir returns null and
     * Path.of throws NullPointerException.
     */
    public synchronized Path getDiagnosticDirAsPath() {
        return Path.of(getDiagnosticDir());
    }

    /**
     * Created lazily inside the temp directory with the prefix sast_incremental_, so the temp
     * directory is created first if needed; a value from setIncrementalDir is returned as given,
     * without creating it.
     */
    public synchronized String getIncrementalDir() {
        if (incrementalDir == null) {
            incrementalDir = createDirInTemp(getTempDir(), "sast_incremental_");
        }

        return incrementalDir;
    }

    public synchronized Path getIncrementalDirAsPath() {
        return Path.of(getIncrementalDir());
    }

    /**
     * Read without $lock; null when no SARIF path is configured.
     */
    public Path getSarifFileAsPathOrNull() {
        return null == sarifFile ? null : Path.of(sarifFile);
    }
    /**
     * Same null rule for the error file, also read without $lock.
     */
    public Path getErrorFileAsPathOrNull() {
        return null == errorFile ? null : Path.of(errorFile);
    }

    /**
     * Same value as isUseTypeBasedIncremental, but read without $lock.
     */
    public boolean isTypeBasedIncrementalEnabled() {
        return useTypeBasedIncremental;
    }

    /**
     * Getter without $lock; setResolveCallbackArgumentsForPython further down writes the field
     * under $lock.
     */
    public boolean isResolveCallbackArgumentsForPython() {
        return resolveCallbackArgumentsForPython;
    }

    /**
     * With a null parent, the directory goes under the JVM's default temporary location. Otherwise
     * the parent is created first when it does not exist yet.
     */
    private synchronized String createDirInTemp(String parentDir, String defaultPrefix) {
        log.trace(">> createDirInTemp parentDir: {}, defaultPrefix: {}", parentDir, defaultPrefix);
        try {
            String result;
            if (parentDir == null) {
                // Files.createTempDirectory adds a random suffix to the prefix, giving a new,
                // empty directory on each call.
                result = Files.createTempDirectory(defaultPrefix).toString();
            } else {
                // createDirectories creates the parent and any missing ancestors, and succeeds
                // without error when the parent already exists.
                result = Files.createTempDirectory(Files.createDirectories(Path.of(parentDir)), defaultPrefix).toString();
            }

            // The canonical form resolves symbolic links such as a linked temp root; if
            // canonicalization fails, toCanonical keeps the path text unchanged.
            result = toCanonical(result);

            Path resultAsPath = Path.of(result);

            // createDirectories runs only when the canonical path is not seen as existing.
            if (!resultAsPath.toFile().exists()) {
                Files.createDirectories(resultAsPath);
            }

            log.trace("<< createDirInTemp returns: {}", result);
            return result;
        } catch (IOException e) {
            // IOException is rethrown unchecked, so getTempDir and the other lazy getters pass it
            // on as RuntimeException and leave their field null for the next attempt.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the canonical path text or, when getCanonicalPath throws IOException, the input
     * unchanged.
     */
    private synchronized String toCanonical(String dirOrFile) {
        String result = dirOrFile;

        try {
            result = Path.of(dirOrFile).toFile().getCanonicalPath();
        } catch (IOException e) {
            // do nothing
        }
        return result;
    }

    /**
     * Path counterpart with the same fallback: the given Path is returned when canonicalization
     * throws IOException.
     */
    private synchronized Path toCanonical(Path dirOrFile) {
        Path result = dirOrFile;

        try {
            result = Path.of(dirOrFile.toFile().getCanonicalPath());
        } catch (IOException e) {
            // do nothing
        }
        return result;
    }

    // getters and setters, all synchronized on $lock
    public String getCacheDir() {synchronized ($lock) { return cacheDir; }}
    /**
     * These accessors lock $lock, a monitor separate from the instance monitor held by the
     * synchronized methods above, such as setCacheDir and getTempDir.
     */
    public int getCacheArFileNumOfHeapEntities() {synchronized ($lock) { return cacheArFileNumOfHeapEntities; }}
    public void setCacheArFileNumOfHeapEntities(int cacheArFileNumOfHeapEntities) {synchronized ($lock) { this.cacheArFileNumOfHeapEntities = cacheArFileNumOfHeapEntities; }}
    public long getCacheArFileMaxHeapVolume() {synchronized ($lock) { return cacheArFileMaxHeapVolume; }}
    public void setCacheArFileMaxHeapVolume(long cacheArFileMaxHeapVolume) {synchronized ($lock) { this.cacheArFileMaxHeapVolume = cacheArFileMaxHeapVolume; }}
    public int getCacheStateNumOfHeapEntities() {synchronized ($lock) { return cacheStateNumOfHeapEntities; }}
    public void setCacheStateNumOfHeapEntities(int cacheStateNumOfHeapEntities) {synchronized ($lock) { this.cacheStateNumOfHeapEntities = cacheStateNumOfHeapEntities; }}
    public long getCacheStateMaxHeapVolume() {synchronized ($lock) { return cacheStateMaxHeapVolume; }}
    public void setCacheStateMaxHeapVolume(long cacheStateMaxHeapVolume) {synchronized ($lock) { this.cacheStateMaxHeapVolume = cacheStateMaxHeapVolume; }}
    public long getCacheCloseOnLowDiskThresholdBytes() {synchronized ($lock) { return cacheCloseOnLowDiskThresholdBytes; }}
    public void setCacheCloseOnLowDiskThresholdBytes(long cacheCloseOnLowDiskThresholdBytes) {synchronized ($lock) { this.cacheCloseOnLowDiskThresholdBytes = cacheCloseOnLowDiskThresholdBytes; }}
    public long getCacheCloseOnLowDiskThresholdPercent() {synchronized ($lock) { return cacheCloseOnLowDiskThresholdPercent; }}
    public void setCacheCloseOnLowDiskThresholdPercent(long cacheCloseOnLowDiskThresholdPercent) {synchronized ($lock) { this.cacheCloseOnLowDiskThresholdPercent = cacheCloseOnLowDiskThresholdPercent; }}
    public boolean isUseHitLimitsInAnalysisState() {synchronized ($lock) { return useHitLimitsInAnalysisState; }}
    public void setUseHitLimitsInAnalysisState(boolean useHitLimitsInAnalysisState) {synchronized ($lock) { this.useHitLimitsInAnalysisState = useHitLimitsInAnalysisState; }}
    /**
     * Its setter is the synchronized setSolverDebugDir above, which canonicalizes; this getter
     * returns that stored form, or the uncanonicalized default.
     */
    public String getSolverDebugDir() {synchronized ($lock) { return solverDebugDir; }}

    public SolverDebugLevel getSolverDebugLevel() {synchronized ($lock) { return solverDebugLevel; }}
    public void setSolverDebugLevel(SolverDebugLevel solverDebugLevel) {synchronized ($lock) { this.solverDebugLevel = solverDebugLevel; }}
    public Level getLogLevel() {synchronized ($lock) { return logLevel; }}
    public void setLogLevel(Level logLevel) {synchronized ($lock) { this.logLevel = logLevel; }}

    /**
     * Stored as given, not canonicalized; getTempDir creates the directory later if it is missing.
     */
    public void setTempDir(String tempDir) {synchronized ($lock) { this.tempDir = tempDir; }}
    public boolean isDeleteTempDir() {synchronized ($lock) { return deleteTempDir; }}
    public void setDeleteTempDir(boolean deleteTempDir) {synchronized ($lock) { this.deleteTempDir = deleteTempDir; }}

    public boolean isAllBatchesCache() { synchronized ($lock) { return allBatchesCache; }}
    public void setAllBatchesCache(boolean allBatchesCache) {synchronized ($lock) { this.allBatchesCache = allBatchesCache; }}

    public boolean isResolveValueOfStaticConstForCVCEnabled() {synchronized ($lock) { return resolveValueOfStaticConstForCVCEnabled; }}
    public void setResolveValueOfStaticConstForCVCEnabled(boolean resolveValueOfStaticConstForCVCEnabled) {synchronized ($lock) { this.resolveValueOfStaticConstForCVCEnabled = resolveValueOfStaticConstForCVCEnabled; }}

    public boolean isNormalizeTmpVarNamesInTraces() {synchronized ($lock) { return normalizeTmpVarNamesInTraces; }}
    public void setNormalizeTmpVarNamesInTraces(boolean normalizeTmpVarNamesInTraces) {synchronized ($lock) { this.normalizeTmpVarNamesInTraces = normalizeTmpVarNamesInTraces; }}

    public boolean isNonUserInputEntries() {synchronized ($lock) { return nonUserInputEntries; }}
    public void setNonUserInputEntries(boolean nonUserInputEntries) {synchronized ($lock) { this.nonUserInputEntries = nonUserInputEntries; }}

    public boolean isUseTraceFinderV2() {synchronized ($lock) { return useTraceFinderV2; }}
    public void setUseTraceFinderV2(boolean useTraceFinderV2) {synchronized ($lock) { this.useTraceFinderV2 = useTraceFinderV2; }}

    public boolean isGenerateSarifFragmentPerSourceBasedOnPhysicalLocation() {synchronized ($lock) { return generateSarifFragmentPerSourceBasedOnPhysicalLocation; }}
    public void setGenerateSarifFragmentPerSourceBasedOnPhysicalLocation(boolean generateSarifFragmentPerSourceBasedOnPhysicalLocation) {synchronized ($lock) { this.generateSarifFragmentPerSourceBasedOnPhysicalLocation = generateSarifFragmentPerSourceBasedOnPhysicalLocation; }}

    public boolean isCreateEntryPointsForAllPublicMethods() {synchronized ($lock) { return createEntryPointsForAllPublicMethods; }}
    public void setCreateEntryPointsForAllPublicMethods(boolean createEntryPointsForAllPublicMethods) {synchronized ($lock) { this.createEntryPointsForAllPublicMethods = createEntryPointsForAllPublicMethods; }}

    public boolean isPublicMethodEntryPointArgumentsTainted() {synchronized ($lock) { return publicMethodEntryPointArgumentsTainted; }}
    public void setPublicMethodEntryPointArgumentsTainted(boolean publicMethodEntryPointArgumentsTainted) {synchronized ($lock) { this.publicMethodEntryPointArgumentsTainted = publicMethodEntryPointArgumentsTainted; }}

    public boolean isLogEntryCandidates() {synchronized ($lock) { return logEntryCandidates; }}
    public void setLogEntryCandidates(boolean logEntryCandidates) {synchronized ($lock) { this.logEntryCandidates = logEntryCandidates; }}

    public boolean isLogCallGraphsOnFileLevel() {synchronized ($lock) { return logCallGraphsOnFileLevel; }}
    public void setLogCallGraphsOnFileLevel(boolean logCallGraphsOnFileLevel) {synchronized ($lock) { this.logCallGraphsOnFileLevel = logCallGraphsOnFileLevel; }}

    public boolean isRelevantTypeWidening() {synchronized ($lock) { return relevantTypeWidening; }}
    public void setRelevantTypeWidening(boolean relevantTypeWidening) {synchronized ($lock) { this.relevantTypeWidening = relevantTypeWidening; }}

    public boolean isCorrectedTaintSourceIdentification() {synchronized ($lock) { return correctedTaintSourceIdentification; }}
    public void setCorrectedTaintSourceIdentification(boolean correctedTaintSourceIdentification) {synchronized ($lock) { this.correctedTaintSourceIdentification = correctedTaintSourceIdentification; }}

    public boolean isCollectCandidatesConfig() {synchronized ($lock) { return collectCandidatesConfig; }}
    public void setCollectCandidatesConfig(boolean collectCandidatesConfig) {synchronized ($lock) { this.collectCandidatesConfig = collectCandidatesConfig; }}
    public boolean isJestNameMapper() {synchronized ($lock) { return jestNameMapper; }}
    public void setJestNameMapper(boolean jestNameMapper) {synchronized ($lock) { this.jestNameMapper = jestNameMapper; }}
    public boolean isTsConfigNameMapper() {synchronized ($lock) { return tsConfigNameMapper; }}
    public void setTsConfigNameMapper(boolean tsConfigNameMapper) {synchronized ($lock) { this.tsConfigNameMapper = tsConfigNameMapper; }}

    /**
     * While this is off and the tool is not activated, getDiagnosticDir returns null;
     * getDiagnosticScanPhaseQueryFile returns null whenever this is off.
     */
    public void setDiagnosticScan(boolean isDiagnosticScan) {synchronized ($lock) { this.isDiagnosticScan = isDiagnosticScan; }}


    public boolean isDiagnosticScan() {synchronized ($lock) { return isDiagnosticScan; }}

    public boolean isDiagnosticToolActivated() {synchronized ($lock) { return isDiagnosticToolActivated; }}

    public boolean isDeleteDiagnosticDir() {synchronized ($lock) { return deleteDiagnosticDir; }}
    public void setDeleteDiagnosticDir(boolean deleteDiagnosticDir) {synchronized ($lock) { this.deleteDiagnosticDir = deleteDiagnosticDir; }}

    public boolean isFullScan() {synchronized ($lock) { return fullScan; }}
    public void setFullScan(boolean fullScan) {synchronized ($lock) { this.fullScan = fullScan; }}

    public long getMinTimeForIncrementalScanMs() {synchronized ($lock) { return minTimeForIncrementalScanMs; }}
    public void setMinTimeForIncrementalScanMs(long minTimeForIncrementalScanMs) {synchronized ($lock) { this.minTimeForIncrementalScanMs = minTimeForIncrementalScanMs; }}

    public int getMinPercentForIncrementalScan() {synchronized ($lock) { return minPercentForIncrementalScan; }}
    public void setMinPercentForIncrementalScan(int minPercentForIncrementalScan) {synchronized ($lock) { this.minPercentForIncrementalScan = minPercentForIncrementalScan; }}

    public boolean isDisableFullScanOptimization() {synchronized ($lock) { return disableFullScanOptimization; }}
    public void setDisableFullScanOptimization(boolean disableFullScanOptimization) {synchronized ($lock) { this.disableFullScanOptimization = disableFullScanOptimization; }}

    /**
     * getIncrementalDir returns this value as given, neither canonicalized nor created.
     */
    public void setIncrementalDir(String incrementalDir) {synchronized ($lock) { this.incrementalDir = incrementalDir; }}

    public long getMaxTimeForJSTranspilerSec() {synchronized ($lock) { return maxTimeForJSTranspilerSec; }}
    public void setMaxTimeForJSTranspilerSec(long maxTimeForJSTranspilerSec) {synchronized ($lock) { this.maxTimeForJSTranspilerSec = maxTimeForJSTranspilerSec; }}

    public long getMaxTimeForRustAstCreatorSec() {synchronized ($lock) { return maxTimeForRustAstCreatorSec; }}
    public void setMaxTimeForRustAstCreatorSec(long maxTimeForRustAstCreatorSec) {synchronized ($lock) { this.maxTimeForRustAstCreatorSec = maxTimeForRustAstCreatorSec; }}

    public long getMaxFileSizeBytes() {synchronized ($lock) { return maxFileSizeBytes; }}
    public void setMaxFileSizeBytes(long maxFileSizeBytes) {synchronized ($lock) { this.maxFileSizeBytes = maxFileSizeBytes; }}

    public int getMaxLineSize() {synchronized ($lock) { return maxLineSize; }}
    public void setMaxLineSize(int maxLineSize) {synchronized ($lock) { this.maxLineSize = maxLineSize; }}

    public boolean isVisitUnsupportedToken() {synchronized ($lock) { return visitUnsupportedToken; }}
    public void setVisitUnsupportedToken(boolean visitUnsupportedToken) {synchronized ($lock) { this.visitUnsupportedToken = visitUnsupportedToken; }}

    public boolean isDeadCodeAnalysis() {synchronized ($lock) { return deadCodeAnalysis; }}
    public void setDeadCodeAnalysis(boolean deadCodeAnalysis) {synchronized ($lock) { this.deadCodeAnalysis = deadCodeAnalysis; }}

    public boolean isTreatIdentifierCallbackAsTarget() {synchronized ($lock) { return treatIdentifierCallbackAsTarget; }}
    public void setTreatIdentifierCallbackAsTarget(boolean treatIdentifierCallbackAsTarget) {synchronized ($lock) { this.treatIdentifierCallbackAsTarget = treatIdentifierCallbackAsTarget; }}

    public boolean isRemediationProcedure() {synchronized ($lock) { return remediationProcedure; }}
    public void setRemediationProcedure(boolean remediationProcedure) {synchronized ($lock) { this.remediationProcedure = remediationProcedure; }}

    public int getMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod() {synchronized ($lock) { return minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod; }}
    public void setMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod(int minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod) {synchronized ($lock) { this.minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod = minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod; }}

    public boolean isResultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation() {synchronized ($lock) { return resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation; }}
    public void setResultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation(boolean resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation) {synchronized ($lock) { this.resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation = resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation; }}

    public boolean isJavaSkipNonConstructorInitCode() {synchronized ($lock) { return javaSkipNonConstructorInitCode; }}
    public void setJavaSkipNonConstructorInitCode(boolean javaSkipNonConstructorInitCode) {synchronized ($lock) { this.javaSkipNonConstructorInitCode = javaSkipNonConstructorInitCode; }}

    public boolean isJavaSkipEnumConstantConstructorCalls() {synchronized ($lock) { return javaSkipEnumConstantConstructorCalls; }}
    public void setJavaSkipEnumConstantConstructorCalls(boolean javaSkipEnumConstantConstructorCalls) {synchronized ($lock) { this.javaSkipEnumConstantConstructorCalls = javaSkipEnumConstantConstructorCalls; }}

    public boolean isEnableLazy() {synchronized ($lock) { return enableLazy; }}
    public void setEnableLazy(boolean enableLazy) {synchronized ($lock) { this.enableLazy = enableLazy; }}

    public boolean isUseTaintTransformerDefaultSemantics() {synchronized ($lock) { return useTaintTransformerDefaultSemantics; }}
    public void setUseTaintTransformerDefaultSemantics(boolean useTaintTransformerDefaultSemantics) {synchronized ($lock) { this.useTaintTransformerDefaultSemantics = useTaintTransformerDefaultSemantics; }}

    public int getMaxComponentDetailSegments() {synchronized ($lock) { return maxComponentDetailSegments; }}
    public void setMaxComponentDetailSegments(int maxComponentDetailSegments) {synchronized ($lock) { this.maxComponentDetailSegments = maxComponentDetailSegments; }}

    public int getNumberOfThreads() {synchronized ($lock) { return numberOfThreads; }}
    public void setNumberOfThreads(int numberOfThreads) {synchronized ($lock) { this.numberOfThreads = numberOfThreads; }}

    public boolean isUseProxy() {synchronized ($lock) { return useProxy; }}
    public void setUseProxy(boolean useProxy) {synchronized ($lock) { this.useProxy = useProxy; }}

    public boolean isEnableSupportForJavaFrameworkNetty() {synchronized ($lock) { return enableSupportForJavaFrameworkNetty; }}
    public void setEnableSupportForJavaFrameworkNetty(boolean enableSupportForJavaFrameworkNetty) {synchronized ($lock) { this.enableSupportForJavaFrameworkNetty = enableSupportForJavaFrameworkNetty; }}

    public boolean isEnableSupportForFrameworkJuliet() {synchronized ($lock) { return enableSupportForFrameworkJuliet; }}
    public void setEnableSupportForFrameworkJuliet(boolean enableSupportForFrameworkJuliet) {synchronized ($lock) { this.enableSupportForFrameworkJuliet = enableSupportForFrameworkJuliet; }}

    public int getFilesLimit() {synchronized ($lock) { return filesLimit; }}
    public void setFilesLimit(int filesLimit) {synchronized ($lock) { this.filesLimit = filesLimit; }}

    public boolean isFilterByExternalTypeInfoWhenStaticallyResolvingTypes() {synchronized ($lock) { return filterByExternalTypeInfoWhenStaticallyResolvingTypes; }}
    public void setFilterByExternalTypeInfoWhenStaticallyResolvingTypes(boolean filterByExternalTypeInfoWhenStaticallyResolvingTypes) {synchronized ($lock) { this.filterByExternalTypeInfoWhenStaticallyResolvingTypes = filterByExternalTypeInfoWhenStaticallyResolvingTypes; }}

    public int getMaxSubtypesToUseWhenAddingTypesFromDeclarations() {synchronized ($lock) { return maxSubtypesToUseWhenAddingTypesFromDeclarations; }}
    public void setMaxSubtypesToUseWhenAddingTypesFromDeclarations(int maxSubtypesToUseWhenAddingTypesFromDeclarations) {synchronized ($lock) { this.maxSubtypesToUseWhenAddingTypesFromDeclarations = maxSubtypesToUseWhenAddingTypesFromDeclarations; }}

    public boolean isArTypeProxyCachesNamesOfAccessibleTypes() {synchronized ($lock) { return arTypeProxyCachesNamesOfAccessibleTypes; }}
    public void setArTypeProxyCachesNamesOfAccessibleTypes(boolean arTypeProxyCachesNamesOfAccessibleTypes) {synchronized ($lock) { this.arTypeProxyCachesNamesOfAccessibleTypes = arTypeProxyCachesNamesOfAccessibleTypes; }}

    public int getRegexProgressBatchSize() {synchronized ($lock) { return regexProgressBatchSize; }}
    public void setRegexProgressBatchSize(int regexProgressBatchSize) {synchronized ($lock) { this.regexProgressBatchSize = regexProgressBatchSize; }}

    public boolean isComputeJustOneTracePerSinkSourcesPair() {synchronized ($lock) { return computeJustOneTracePerSinkSourcesPair; }}
    public void setComputeJustOneTracePerSinkSourcesPair(boolean computeJustOneTracePerSinkSourcesPair) {synchronized ($lock) { this.computeJustOneTracePerSinkSourcesPair = computeJustOneTracePerSinkSourcesPair; }}

    public int getTraceFindingMaxPrefixLengthToCheckForEquivalence() {synchronized ($lock) { return traceFindingMaxPrefixLengthToCheckForEquivalence; }}
    public void setTraceFindingMaxPrefixLengthToCheckForEquivalence(int traceFindingMaxPrefixLengthToCheckForEquivalence) {synchronized ($lock) { this.traceFindingMaxPrefixLengthToCheckForEquivalence = traceFindingMaxPrefixLengthToCheckForEquivalence; }}

    public String getUsePreconfiguredConfigFile() {synchronized ($lock) { return usePreconfiguredConfigFile; }}

    public boolean isRequireProjectDirIndicatorFile() {synchronized ($lock) { return requireProjectDirIndicatorFile; }}
    public void setRequireProjectDirIndicatorFile(boolean requireProjectDirIndicatorFile) {synchronized ($lock) { this.requireProjectDirIndicatorFile = requireProjectDirIndicatorFile; }}

    public int getMaxNumOfEntriesPerBatch() {synchronized ($lock) { return maxNumOfEntriesPerBatch; }}
    public void setMaxNumOfEntriesPerBatch(int maxNumOfEntriesPerBatch) {synchronized ($lock) { this.maxNumOfEntriesPerBatch = maxNumOfEntriesPerBatch; }}
    public boolean isSaveSarifResultsToTmp() {synchronized ($lock) { return saveSarifResultsToTmp; }}
    public void setSaveSarifResultsToTmp(boolean saveSarifResultsToTmp) {synchronized ($lock) { this.saveSarifResultsToTmp = saveSarifResultsToTmp; }}
    public String getSarifFile() {synchronized ($lock) { return sarifFile; }}
    /**
     * Setting a path here does not switch saveSarifResultsToTmp on; only construction links the
     * two.
     */
    public void setSarifFile(String sarifFile) {synchronized ($lock) { this.sarifFile = sarifFile; }}
    public String getErrorFile() {synchronized ($lock) { return errorFile; }}
    public void setErrorFile(String errorFile) {synchronized ($lock) { this.errorFile = errorFile; }}

    public boolean isPreventSystemExitAfterAnalysis() {synchronized ($lock) { return preventSystemExitAfterAnalysis; }}
    public void setPreventSystemExitAfterAnalysis(boolean preventSystemExitAfterAnalysis) {synchronized ($lock) { this.preventSystemExitAfterAnalysis = preventSystemExitAfterAnalysis; }}

    public boolean isActivateThreadMonitoring() {synchronized ($lock) { return activateThreadMonitoring; }}
    public void setActivateThreadMonitoring(boolean activateThreadMonitoring) {synchronized ($lock) { this.activateThreadMonitoring = activateThreadMonitoring; }}

    public String getCustomRulesDir() {synchronized ($lock) { return customRulesDir; }}
    public void setCustomRulesDir(String customRulesDir) {synchronized ($lock) { this.customRulesDir = customRulesDir; }}

    public long getLoggerWatchdogWaitingTimeMillis() {synchronized ($lock) { return loggerWatchdogWaitingTimeMillis; }}
    public void setLoggerWatchdogWaitingTimeMillis(long loggerWatchdogWaitingTimeMillis) {synchronized ($lock) { this.loggerWatchdogWaitingTimeMillis = loggerWatchdogWaitingTimeMillis; }}

    public String getAdditionalEntryPoints() {synchronized ($lock) { return additionalEntryPoints; }}
    public void setAdditionalEntryPoints(String additionalEntryPoints) {synchronized ($lock) { this.additionalEntryPoints = additionalEntryPoints; }}

    public String getDebugLanguage() {synchronized ($lock) { return debugLanguage; }}
    public void setDebugLanguage(String debugLanguage) {synchronized ($lock) { this.debugLanguage = debugLanguage; }}

    public boolean isAnalyzeAllEntryPointsLocally() {synchronized ($lock) { return analyzeAllEntryPointsLocally; }}
    public void setAnalyzeAllEntryPointsLocally(boolean analyzeAllEntryPointsLocally) {synchronized ($lock) { this.analyzeAllEntryPointsLocally = analyzeAllEntryPointsLocally; }}

    public boolean isAnalyzeBackupEntryPointsLocally() {synchronized ($lock) { return analyzeBackupEntryPointsLocally; }}
    public void setAnalyzeBackupEntryPointsLocally(boolean analyzeBackupEntryPointsLocally) {synchronized ($lock) { this.analyzeBackupEntryPointsLocally = analyzeBackupEntryPointsLocally; }}

    public boolean isLogExcludedAndAnalyzedFiles() {synchronized ($lock) { return logExcludedAndAnalyzedFiles; }}
    public void setLogExcludedAndAnalyzedFiles(boolean logExcludedAndAnalyzedFiles) {synchronized ($lock) { this.logExcludedAndAnalyzedFiles = logExcludedAndAnalyzedFiles; }}

    public String getSpeedVsRecallScenario() {synchronized ($lock) { return speedVsRecallScenario; }}
    /**
     * A new scenario takes effect at the next call of setFieldsFromEnvironmentValues(), which
     * adapts the configuration and then re-applies the environment variables.
     */
    public void setSpeedVsRecallScenario(String speedVsRecallScenario) {synchronized ($lock) { this.speedVsRecallScenario = speedVsRecallScenario; }}

    public boolean isIncludeLowProbabilityFindings() {synchronized ($lock) { return includeLowProbabilityFindings; }}
    public void setIncludeLowProbabilityFindings(boolean includeLowProbabilityFindings) {synchronized ($lock) { this.includeLowProbabilityFindings = includeLowProbabilityFindings; }}

    public boolean isUseTypeBasedIncremental() {synchronized ($lock) { return useTypeBasedIncremental; }}
    public void setUseTypeBasedIncremental(boolean useTypeBasedIncremental) {synchronized ($lock) { this.useTypeBasedIncremental = useTypeBasedIncremental; }}

    /**
     * Counterpart of isResolveCallbackArgumentsForPython above, which reads the field without the
     * lock.
     */
    public void setResolveCallbackArgumentsForPython(boolean resolveCallbackArgumentsForPython) {synchronized ($lock) { this.resolveCallbackArgumentsForPython = resolveCallbackArgumentsForPython; }}

    public boolean isEnforceIncremental() {synchronized ($lock) { return enforceIncremental; }}
    public void setEnforceIncremental(boolean enforceIncremental) {synchronized ($lock) { this.enforceIncremental = enforceIncremental; }}

    public boolean isCppMainMethodArgumentsAreTainted() {synchronized ($lock) { return cppMainMethodArgumentsAreTainted; }}
    public void setCppMainMethodArgumentsAreTainted(boolean cppMainMethodArgumentsAreTainted) {synchronized ($lock) { this.cppMainMethodArgumentsAreTainted = cppMainMethodArgumentsAreTainted; }}

    public boolean isGzipCppParseJsons() {synchronized ($lock) { return gzipCppParseJsons; }}
    public void setGzipCppParseJsons(boolean gzipCppParseJsons) {synchronized ($lock) { this.gzipCppParseJsons = gzipCppParseJsons; }}

    public boolean isFindLanguageSpecificEntryPointsAsynchronouslyIfPossible() {synchronized ($lock) { return findLanguageSpecificEntryPointsAsynchronouslyIfPossible; }}
    public void setFindLanguageSpecificEntryPointsAsynchronouslyIfPossible(boolean findLanguageSpecificEntryPointsAsynchronouslyIfPossible) {synchronized ($lock) { this.findLanguageSpecificEntryPointsAsynchronouslyIfPossible = findLanguageSpecificEntryPointsAsynchronouslyIfPossible; }}

    public boolean isFindLanguageAgnosticEntryPointsAsynchronously() {synchronized ($lock) { return findLanguageAgnosticEntryPointsAsynchronously; }}
    public void setFindLanguageAgnosticEntryPointsAsynchronously(boolean findLanguageAgnosticEntryPointsAsynchronously) {synchronized ($lock) { this.findLanguageAgnosticEntryPointsAsynchronously = findLanguageAgnosticEntryPointsAsynchronously; }}

    public boolean isLogClangOutputOnInfoLevel() {synchronized ($lock) { return logClangOutputOnInfoLevel; }}
    public void setLogClangOutputOnInfoLevel(boolean logClangOutputOnInfoLevel) {synchronized ($lock) { this.logClangOutputOnInfoLevel = logClangOutputOnInfoLevel; }}

    public int getMaximalTypesResolvedFromDeclarations() {synchronized ($lock) { return maximalTypesResolvedFromDeclarations; }}
    public void setMaximalTypesResolvedFromDeclarations(int maximalTypesResolvedFromDeclarations) {synchronized ($lock) { this.maximalTypesResolvedFromDeclarations = maximalTypesResolvedFromDeclarations; }}

    public String getCppLanguageLevel() {synchronized ($lock) { return cppLanguageLevel; }}
    public void setCppLanguageLevel(String cppLanguageLevel) {synchronized ($lock) { this.cppLanguageLevel = cppLanguageLevel; }}

    public int getCppAstCleaningMaxPathWeight() {synchronized ($lock) { return cppAstCleaningMaxPathWeight; }}
    public void setCppAstCleaningMaxPathWeight(int cppAstCleaningMaxPathWeight) {synchronized ($lock) { this.cppAstCleaningMaxPathWeight = cppAstCleaningMaxPathWeight; }}

    public int getMaxCppAstGenerationThreads() {synchronized ($lock) { return maxCppAstGenerationThreads; }}
    public void setMaxCppAstGenerationThreads(int maxCppAstGenerationThreads) {synchronized ($lock) { this.maxCppAstGenerationThreads = maxCppAstGenerationThreads; }}

    public boolean isCppDoFileBufferingRatherThanPipeBuffering() {synchronized ($lock) { return cppDoFileBufferingRatherThanPipeBuffering; }}
    public void setCppDoFileBufferingRatherThanPipeBuffering(boolean cppDoFileBufferingRatherThanPipeBuffering) {synchronized ($lock) { this.cppDoFileBufferingRatherThanPipeBuffering = cppDoFileBufferingRatherThanPipeBuffering; }}

    public boolean isCppUseMemoryMappedForFileBuffering() {synchronized ($lock) { return cppUseMemoryMappedForFileBuffering; }}
    public void setCppUseMemoryMappedForFileBuffering(boolean cppUseMemoryMappedForFileBuffering) {synchronized ($lock) { this.cppUseMemoryMappedForFileBuffering = cppUseMemoryMappedForFileBuffering; }}

    public boolean isCppRemoveUnusedAstNodes() {synchronized ($lock) { return cppRemoveUnusedAstNodes; }}
    public void setCppRemoveUnusedAstNodes(boolean cppRemoveUnusedAstNodes) {synchronized ($lock) { this.cppRemoveUnusedAstNodes = cppRemoveUnusedAstNodes; }}

    public boolean isCppResolveIncludesLocallyToAllFiles() {synchronized ($lock) { return cppResolveIncludesLocallyToAllFiles; }}
    public void setCppResolveIncludesLocallyToAllFiles(boolean cppResolveIncludesLocallyToAllFiles) {synchronized ($lock) { this.cppResolveIncludesLocallyToAllFiles = cppResolveIncludesLocallyToAllFiles; }}

    public boolean isFillArToGraphDatabase() {synchronized ($lock) { return fillArToGraphDatabase; }}
    public void setFillArToGraphDatabase(boolean fillArToGraphDatabase) {synchronized ($lock) { this.fillArToGraphDatabase = fillArToGraphDatabase; }}

    public int getMaxThreadFlowLengthOrZero() {synchronized ($lock) { return maxThreadFlowLengthOrZero; }}
    public void setMaxThreadFlowLengthOrZero(int maxThreadFlowLengthOrZero) {synchronized ($lock) { this.maxThreadFlowLengthOrZero = maxThreadFlowLengthOrZero; }}

    public boolean isLogTaintSources() {synchronized ($lock) { return logTaintSources; }}
    public void setLogTaintSources(boolean logTaintSources) {synchronized ($lock) { this.logTaintSources = logTaintSources; }}

    public boolean isWorklistLevelManagedAsQueueRatherThanStack() {synchronized ($lock) { return worklistLevelManagedAsQueueRatherThanStack; }}
    public void setWorklistLevelManagedAsQueueRatherThanStack(boolean worklistLevelManagedAsQueueRatherThanStack) {synchronized ($lock) { this.worklistLevelManagedAsQueueRatherThanStack = worklistLevelManagedAsQueueRatherThanStack; }}

    public boolean isActivateRegexAnalysis() {synchronized ($lock) { return activateRegexAnalysis; }}
    public void setActivateRegexAnalysis(boolean activateRegexAnalysis) {synchronized ($lock) { this.activateRegexAnalysis = activateRegexAnalysis; }}

    public boolean isCxxAllowCompilerOptionsViaConfig() {synchronized ($lock) { return cxxAllowCompilerOptionsViaConfig; }}
    public void setCxxAllowCompilerOptionsViaConfig(boolean cxxAllowCompilerOptionsViaConfig) {synchronized ($lock) { this.cxxAllowCompilerOptionsViaConfig = cxxAllowCompilerOptionsViaConfig; }}

    public boolean isJavaSupportIsolatedCalls() {synchronized ($lock) { return javaSupportIsolatedCalls; }}
    public void setJavaSupportIsolatedCalls(boolean javaSupportIsolatedCalls) {synchronized ($lock) { this.javaSupportIsolatedCalls = javaSupportIsolatedCalls; }}

    public boolean isActivateLogicAllowingUseOfTaintSourceAsMainLocation() {synchronized ($lock) { return activateLogicAllowingUseOfTaintSourceAsMainLocation; }}
    public void setActivateLogicAllowingUseOfTaintSourceAsMainLocation(boolean activateLogicAllowingUseOfTaintSourceAsMainLocation) {synchronized ($lock) { this.activateLogicAllowingUseOfTaintSourceAsMainLocation = activateLogicAllowingUseOfTaintSourceAsMainLocation; }}

    /**
     * Describes one active feature flag. Its setter writes the Configuration field directly, so
     * the caller chooses when it runs and on which instance.
     */
    public record FeatureFlagDescriptor(
            String name,
            boolean defaultValue,
            boolean canBeOverwrittenWithEnvVar,
            boolean changeRequiresFullScan,
            BiConsumer<Boolean, Configuration> setter
    ) {
        public List<String> mkEnvVarNames() {
            // Dots become underscores and letters become upper case, e.g.
            // "3x.engine.useTraceFinderV2" becomes the fixed prefix followed by
            // "3X_ENGINE_USETRACEFINDERV2".
            String originalCandidate = "MEND_SAST_FEATURE_" + name.replace(".", "_").toUpperCase();

            // The second name swaps "_3X_ENGINE_" for "_GEN2_ENGINE_", so that flag also answers
            // to the prefix plus "GEN2_ENGINE_USETRACEFINDERV2". For names that already start with
            // gen2 nothing matches, and both list entries are equal.
            return List.of(
                    originalCandidate,
                    originalCandidate.replace("_3X_ENGINE_", "_GEN2_ENGINE_")
            );
        }
    }

    /**
     * A retired flag; it only carries data, with no setter and no environment variable names.
     */
    public record RemovedFeatureFlagDescriptor(
            String name, boolean lastDefaultValue, boolean changeRequiresFullScan,
            String removedFromCodeInSprint) {
    }
}
