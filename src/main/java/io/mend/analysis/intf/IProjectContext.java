package io.mend.analysis.intf;

import io.mend.analysis.ConstantsTypeState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.CoreFilesGetter;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.reachability.ReachabilityData;
import io.mend.analysis.reachability.hashing.TypeHashBuilders;
import io.mend.analysis.types.compilers.ParametersBinder;
import io.mend.analysis.types.util.StaticTypeMappings;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.ScopeAndName;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.IParsedFileCache;
import io.mend.core.IProgressIndicator;
import io.mend.core.ISymbolTable;
import io.mend.core.Language;
import io.mend.core.dto.SkipReason;
import io.mend.core.dto.StatsDto;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.util.IThrottler;
import io.mend.core.util.Pair;
import io.mend.core.util.ProbabilityLevel;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public interface IProjectContext {

    /**
     * Line arguments are one-based, as the parameter names show.
     */
    ProbabilityLevel quitePossiblyProducesHtmlOrNull(Path path, int startLineBaseOne, int endLineBaseOne);

    int getNumberOfThreadsToBeUsed();

    StatsDto getStats();

    void setStats(StatsDto statsDto);

    /**
     * Returns a LinkedHashSet per type so the order of tainted names is kept for callers.
     */
    Map<ArType, LinkedHashSet<String>> getInitiallyTaintedData(ArMethod entryMethod, Set<String> testEntryPoints);

    Language getLanguage();

    IParser mkNewParser();

    /**
     * Creates a parser for the given throttler. By default the throttler is ignored.
     *
     * @param throttler
     *        the throttler the parser may use
     * @return a new parser
     */
    default IParser mkNewParser(IThrottler throttler) {
        // Overriding only the no-argument factory is enough; implementations that need throttling
        // must override this one too.
        return mkNewParser();
    }

    Path getRootPath();

    boolean addToSentSarifResultHash(String hash);

    ISymbolTable getSymbolTableOrNull();

    Set<String> resolveToTypeFqns(String fqn, ArType diagnosticsLocation);

    List<Pair<String, String>> getFrameworkSpecificKindRefIdWithRefingKindId(ArMethod entryPoint, Set<String> testEntryPoints);

    CoreFilesGetter getCoreFilesGetter();

    /**
     * The two parse limits and the omit flag are passed through unchanged to the compiler the
     * implementation builds.
     */
    ITypeAnalysisCompiler mkNewTypeAnalysisCompiler(IParser parser, StateCacheManager<TypeAnalysisValue> stateCacheManager,
            int parsesPerSoftLimit, int parsesPerHardLimit, boolean isOmitDeleteMethod);

    IBatchService mkBatchService();

    Path getOriginalFile(Path file);

    /**
     * @param path
     *        file path to verify against preprocessing patterns
     * @return whether the provided file is a preprocessed file or an original file
     */
    boolean isPreprocessedFile(String path);

    Path getPreprocessedFullPathByOriginalRelativePath(Path relativePath);

    List<Path> getPreprocessedFilesToAnalyze();

    Set<Path> getSourceFiles();

    Set<Path> getRelativeNonSkippedSourceFiles();

    void setSourceFiles(Set<Path> sources);

    ConstantsTypeState getConstantsTypeState();

    void registerSkippedFile(Path file, SkipReason reasonKey);

    Map<Path, SkipReason> getSkippedFiles();

    IParsedFileCache getParsedFileCache();

    /**
     * Takes both a recommended thread count and an upper limit; the value reported by
     * getNumberOfThreadsToBeUsed depends on the implementation.
     */
    void setNumberOfThreadsToBeUsed(int recommended, int limit);

    /**
     * Records the mapping that getOriginalFile and getPreprocessedFullPathByOriginalRelativePath
     * can later resolve.
     */
    void registerPreprocessedForOriginalFile(Path original, Path preprocessed);

    HeuristicLimits getHeuristicLimits();

    IExternalTypeInfo getExternalTypeInfo();

    IFqnLanguageMatcher getLanguageFqnMatcher();

    Set<Integer> getEntryNodeIds();

    IInternalToDisplayNameConversion getInternalToDisplayNameConversion();

    String getGenericArrayTypeFqn();

    Set<String> getSourceFilePatterns();

    Set<String> getIncludePatterns();

    Set<String> getExcludePatterns();

    void addSourceFilePatterns(Collection<String> sourceFilePatterns);

    void addIncludePatterns(Collection<String> includePatterns);

    void addExcludePatterns(Collection<String> excludePatterns);

    /**
     * @param nativeArrayFqn
     *        fqn to translate
     * @return if the name is for a native array, returns the proxy type name, otherwise null
     */
    String translateNativeArrayFqnToProxyFqn(String nativeArrayFqn);

    void evaluateConstants(ArType parsedASTRoot, int loc);

    boolean isKnownToBeDeadCode(ArNode declOrInvocation, ArTest srcOrDstParent);

    IMatchContext mkMatchContext(ITypeAnalysisSolution typeSolution, IMemoryAnalysisSolution memSolution, IParser parser);

    ParametersBinder getParametersBinder();

    IDataPortApi getDataPortApi();

    void addSourceFileThatWasTranslatedToAr(Path relativePath);

    Set<Path> getSourceFilesTranslatedToAr();

    ProjectStateCache getProjectStateCache();

    void addImportToType(ArImport content, ICallTarget callTarget);

    ICallTarget getCallTargetForImport(ArImport content);

    boolean isDispatchedViaInstance(ArMethodInvocation methodInvocation, ArMethod staticTarget);

    boolean isToBeTreatedLikeAPublicFunctionForEntryPointFinding(ArType type);

    boolean isReachabilityEntryType(ArType type);

    ReachabilityData getIncrementalReachabilityData();

    Path getPathForType(ArType type);

    void addToFileIdsTouchedDuringAnalysis(ArFile file);

    int getCountOfFileIdsTouchedDuringAnalysis();

    void createAstsIfNeeded(IProgressIndicator queryProgress);

    TypeHashBuilders getTypeHashBuilders();

    /**
     * Null here means the language supplies no static type mappings, so callers must check for it.
     */
    default StaticTypeMappings getStaticTypeMappingsOrNull() {
        return null;
    }

    /**
     * Hook for post-initialization steps. Does nothing by default.
     */
    default void finishInitialization() {
        // no default implementation needed
    }

    /**
     * Returns the original file, relative to the root path where possible.
     */
    default Path getRelativeOriginalFile(Path file) {
        // A relative original path is returned as is; only absolute paths are made relative to the
        // root, and may stay absolute when that is not possible.
        Path origFile = getOriginalFile(file);
        if (!origFile.isAbsolute()) {
            return origFile;
        }
        return FileUtil.relativizeIfPossible(getRootPath(), origFile);
    }

    /**
     * By default no framework names are relevant, whatever the location.
     */
    default Set<String> mkRelevantFrameworkNamesForEntryPointLocation(Path file, int startLineBaseOne, int startColBaseOne) {
        return Set.of();
    }

    void registerEntryPointUrls(ArType enclosingScope, UrlData urlData);

    UrlData getEntryPointUrls(ArType scopeNode);

    boolean isMainMethod(ArMethod method);

    void addLabel(ArNode node, String label);

    Collection<String> getLabels(ArNode node);

    /**
     * @param callback
     *        a callback.
     *        param1 - a file.
     *        param2 - the files that must be reachable if param1 is
     */
    void registerAdditionalReachableFilesConsumer(BiConsumer<Path, Set<Path>> callback);

    void setIncrementalDataAccessor(IIncrementalDataAccessor accessor);

    IIncrementalDataAccessor getIncrementalDataAccessor();

    void setUserConfig(IUserConfig userConfig);

    IUserConfig getUserConfig();

    void setFileStateHandler(IProtocolFileStateHandler handler);

    /**
     * @return the file state handler or null
     */
    IProtocolFileStateHandler getFileStateHandlerOrNull();

    /**
     * @return is thread safe
     */
    ConcurrentHashMap<String, String> getGlobalKeyValuePairs();

    /**
     * Returns the given scope and name together with its aliases. By default only the given one is returned.
     *
     * @param scopeAndName
     *        the scope and name to look up aliases for
     * @param referenceArStmt
     *        the node where the request occurs
     * @return all alternative names for this scope and name, including the given one
     */
    default List<ScopeAndName> mkListWithSelfAndAliases(ScopeAndName scopeAndName, ArNode referenceArStmt) {
        // The given scope and name is always part of the list, so callers can iterate it instead
        // of handling the name separately.
        return List.of(scopeAndName);
    }

    /**
     * @return used for preparation of saving incremental data
     */
    default IIncrementalDataSavePreparation mkIncrementalDataSavePreparation() {
        // The default preparation object is a shared instance rather than null, so callers need no
        // null check.
        return IIncrementalDataSavePreparation.DUMMY;
    }

    /**
     * Whether traces targeting this type should be filtered out. By default no type is filtered out.
     */
    default boolean shouldFilterOutTypeForTrace(ArType arType) {
        // Returning false keeps every type in traces unless a language overrides this.
        return false;
    }
}
