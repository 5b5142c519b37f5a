/*
 * Defines the contract for AR type nodes (files, classes and methods) in the IR graph, together
 * with the shared naming scheme for synthesized temporaries, anonymous entities and operator
 * proxies. The static helpers classify identifiers by prefix and walk every type nested in a file.
 * The default methods build qualified names that carry a method's encoded parameter list and the
 * folder of the source file. They also order types by name and then by source span. The constants,
 * the replacement-pattern map and the temp counter are interface fields, so every implementation
 * shares them.
 */
package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.core.Language;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 *
 * ArType (prefixed by Ar) represents a type (class, function, etc...)
 * in the internal IR graph (AR).
 *
 */
public interface ArType extends ArCfgNode {
    String CONSTRUCTOR_METHOD_NAME = "new";
    String CLASS_FIELDS_INITIALIZATION = "<class_fields_initialization>";

    // temp name prefixes
    String TMP_PREFIX = "_ws_tmp_";
    /**
     * Each prefix below extends TMP_PREFIX, so any such name also passes isTempName.
     * SINGLE_USE_TMP_VAR_PREFIX extends TMP_VAR_PREFIX in turn, so "_ws_tmp_var_:su:3" passes
     * isSingleUseTempName, isTempVarName and isTempName.
     */
    String TMP_VAR_PREFIX = TMP_PREFIX + "var_:";
    String SINGLE_USE_TMP_VAR_PREFIX = TMP_VAR_PREFIX + "su:";
    String TMP_LAMBDA_PREFIX = TMP_PREFIX + "lambda_:";
    String TMP_IMPORT_PREFIX = TMP_PREFIX + "import_:";
    String TMP_METHOD_PREFIX = TMP_PREFIX + "method_:";
    String TMP_CLASS_PREFIX = TMP_PREFIX + "class_:";
    // prefix for default names of "anonymous lambda or class"
    String ANONYMOUS_PREFIX = "_ws_anon_";
    String ANONYMOUS_FUNCTION = "ANONYMOUS_FUNCTION";

    // names for tracking names of anonymous classes or methods
    String ANONYMOUS_CLASS_PREFIX = "_ws_anon_class_:";
    String ANONYMOUS_METHOD_PREFIX = "_ws_anon_method_:";

    // default name for return variable
    String RET_VAR_NAME = TMP_VAR_PREFIX + "ret";

    /**
     * These prefixes do not start with TMP_PREFIX, so isTempName returns false for them. They
     * still feed ID_REPLACEMENT_PATTERNS below.
     */
    String LOMBOK_TMP_PREFIX = "_lombok_tmp_var_:";
    String EL_VAR_PREFIX = "io_mend_JSP_EL_tmp_var_";
    String CURLY_TEMPLATE_CLASS_PREFIX = "curly_template_";
    String PATTERN_ARG_PREFIX = "io_mend_pattern_arg_var_";
    String CURLY_TEMPLATE_VAR_PREFIX = "io_mend_Curly_Template_tmp_var_";
    String CURLY_TEMPLATE_FUNC_PREFIX = "io_mend_Curly_Template_tmp_func_";

    String PROPERTY_STRING_PFIX = "$property$";
    /**
     * Precomputed length of the ten-character marker "$property$", so the marker can be skipped
     * without recomputing its length each time.
     */
    int PROPERTY_STRING_PFIX_LEN = PROPERTY_STRING_PFIX.length();
    String PROPERTY_GETTER_SUFFIX = "$get";
    String PROPERTY_SETTER_SUFFIX = "$set";

    /**
     * As an interface field this is implicitly static and final. One counter is shared by every
     * ArType in the JVM, and only resetVariableCounter sets it back to zero.
     */
    AtomicInteger tempVarId = new AtomicInteger();

    // prefixes for names of function proxies standing in for operators
    String PFIX_FOR_INFIX_OPERATOR_FUNCTION_PROXY = "infix:";
    /**
     * The operator proxy prefixes sit outside the _ws_ naming scheme, so none of the isTemp
     * helpers match them.
     */
    String PFIX_FOR_POSTFIX_OPERATOR_FUNCTION_PROXY = "postfix:";
    String PFIX_FOR_PREFIX_OPERATOR_FUNCTION_PROXY = "prefix:";

    /**
     * Depth-first walk that uses an explicit stack instead of recursion, starting with the file
     * itself. Because the last element is popped first, the children of a type are visited in
     * reverse list order. Null entries are skipped, and a type whose id was already seen is not
     * visited again, so shared or cyclic containment cannot loop.
     */
    static void traverseSelfAndContainedArTypes(final ArFile arFile, final Consumer<ArType> arTypeConsumer) {
        final var work = new ArrayList<ArType>();
        work.add(arFile);

        final var seen = new HashSet<Integer>();
        while (!work.isEmpty()) {
            final var cur = work.remove(work.size() - 1);
            // Set.add returns false when the id was already present, which both detects and
            // records a visit in one step.
            if (null == cur || !seen.add(cur.getId())) {
                continue;
            }

            arTypeConsumer.accept(cur);
            work.addAll(cur.getDirectlyContainedArTypes());
        }
    }

    /**
     * Each of these prefix checks throws NullPointerException for a null idName, since startsWith
     * is called on it directly.
     */
    static boolean isTempVarName(String idName) {
        return idName.startsWith(TMP_VAR_PREFIX);
    }

    /**
     * Matches temp variables and temp imports, but not temp lambdas, methods or classes.
     */
    static boolean isTempVarOrImportName(String idName) {
        return idName.startsWith(TMP_VAR_PREFIX) || isImportTempName(idName);
    }

    static boolean isTempName(String idName) {
        return idName.startsWith(TMP_PREFIX);
    }

    static boolean isSingleUseTempName(String idName) {
        return idName.startsWith(SINGLE_USE_TMP_VAR_PREFIX);
    }

    static boolean isImportTempName(String idName) {
        return idName.startsWith(TMP_IMPORT_PREFIX);
    }

    /**
     * Because the counter is shared, a reset affects name generation for all types, not only the
     * caller.
     */
    static void resetVariableCounter() {
        ArType.tempVarId.set(0);
    }

    /**
     * Built once when the interface is initialized, from thirteen of the prefixes above.
     * TMP_PREFIX alone and SINGLE_USE_TMP_VAR_PREFIX are not passed. The shape of the keys and
     * patterns is decided by ArUtils.
     */
    Map<String, Pattern> ID_REPLACEMENT_PATTERNS =
            ArUtils.mkIdInTempOrAnonymousNamePatternMap(
                    TMP_VAR_PREFIX,
                    TMP_LAMBDA_PREFIX,
                    TMP_IMPORT_PREFIX,
                    TMP_METHOD_PREFIX,
                    TMP_CLASS_PREFIX,
                    ANONYMOUS_CLASS_PREFIX,
                    ANONYMOUS_METHOD_PREFIX,
                    LOMBOK_TMP_PREFIX,
                    EL_VAR_PREFIX,
                    PATTERN_ARG_PREFIX,
                    CURLY_TEMPLATE_CLASS_PREFIX,
                    CURLY_TEMPLATE_VAR_PREFIX,
                    CURLY_TEMPLATE_FUNC_PREFIX
            );

    boolean isUpdatingState();

    void setUpdatingState(boolean isUpdatingState);

    ArEntryNode getEntryNode();

    ArExitNode getExitNode();

    void setMemberType();

    boolean isCallable();

    String createNewVarWithUniqueName();

    String getFullyQualifiedName();

    ArClass getArClass();

    Set<String> getNamesUsedInType();

    void addLocation(ArRange location);

    ArType getAccessibleType(String name);

    Set<ArType> getAccessibleTypes(String name);

    Set<String> getScopeNames();

    boolean addNameToScope(String name);

    boolean addNameToScope(String name, int order, Set<String> fqns, String typeFqn);

    void resetScopeToThisType(String name);

    void resetScopeToType(String name, ArType type);

    String toJsonString();

    List<ArType> getAccessibleTypesByLexicalOrder();

    String getNewTmpVarName();

    String getNewSingleUseTmpVarName();

    String getNewImportTmpVarName();

    void normalizeCfg();

    void initialize(Language lang);

    void connectPartsAndJoinNodes();

    Set<ArType> getCFGInnerTypes();

    Set<ArType> getCFGInnerTypes(ArNode arNode);

    List<ArType> getRecursiveDeclarations();

    ArClass searchDeclaredClass(String shortName, String fqn);

    Collection<DataInstance> getAllParameters();

    /**
     * Recompute the CG nodes for this type (as a method) using the current entry node.
     */
    void recomputeCGNodesFromEntryNode();

    List<ArRange> getLocations();

    boolean isAbstract();

    void setStatic(boolean isStatic);

    String getName();

    int getNameHash();

    boolean isStatic();

    List<ArType> getDeclarations();

    Set<String> getDeclarationNames();

    void addDeclaration(ArType declaration);

    void removeDeclaration(ArType declaration);

    List<ArAnnotation> getAnnotations();

    boolean isMemberType();

    Map<String, ArVariableDeclaration> getScope();

    ArVariableDeclaration getArVariableDeclarationFromScope(String name);

    boolean isInScope(String name, ArType containingType);

    boolean isInitialized();

    List<DataInstance> getClosureVariables();

    List<ArNode> getStatements();

    void addToStatements(ArNode arNode);

    void addToStatements(List<ArNode> arNodes);

    void setName(String name);

    void setDeclarations(List<ArType> declarations);

    void setAnnotations(List<ArAnnotation> annotations);

    void setMemberType(boolean isMemberType);

    void setClosureVariables(Collection<DataInstance> closureVariables);

    String getTypeFqnOrNullOrEmpty();

    void setTypeFqnOrNullOrEmpty(String tempTypeNameOrNull);

    int getFlags();

    boolean isObjectDefinedInType(String objectName);

    String getHash(HashBuilderType hashBuilderType);

    void setHash(HashBuilderType hashBuilderType, String hash);

    String getPrefixedSymbol();

    void setPrefixedSymbol(String prefixedSymbol);

    /**
     * check if the AR CFG of this Type is trivial: empty statements etc.
     *
     * @return true iff the AR CFG does not have nodes besides normalization (etc.) nodes added to it
     */
    boolean hasTrivialCfg();

    /**
     * Builds the FQN, appends a URL-encoded parameter list for methods, then prefixes the folder
     * of the source file. For example, FQN "a.B.m" with parameters "x y" and "z" becomes
     * "a.B.m(x+y,z)". If the file is /root/pkg/B.java and the sources root is /root, the result is
     * "pkg/a.B.m(x+y,z)".
     */
    default String calcFqnForTrace(IProjectContext projectContext) {
        Path sourcesRoot = projectContext.getRootPath();
        String result = getFullyQualifiedName();
        if (this instanceof ArMethod method) {
            final String params =
                    "(" +
                            String.join(
                                    ",",
                                    method.getParameters()
                                          .stream()
                                          .map(param -> URLEncoder.encode(param, StandardCharsets.UTF_8))
                                          .toList()) +
                            ")";
            // URL-encoding keeps commas and parentheses inside a parameter string from being
            // confused with the separators added here.
            result = result + params;
        }

        // Does the file parent path start with the sources root?
        final String filePath = getFilepathOrNull();
        if (filePath != null) {
            final var file = Path.of(filePath);
            final Path parentOrNull = file.getParent();
            if (null != parentOrNull) {
                if (parentOrNull.startsWith(sourcesRoot)) {
                    final String relPath = FileUtil.relativizeIfPossibleWithUnixPathSeparators(sourcesRoot, parentOrNull);
                    // A file directly in the sources root relativizes to an empty path, so no
                    // folder and no leading slash are added.
                    result = relPath.isEmpty() ? result : relPath + "/" + result;
                } else {
                    // A parent outside the sources root is prefixed with its full path using
                    // forward slashes. The exception is a filesystem root such as "/", which has
                    // zero name elements and would otherwise produce "//".
                    result = 0 == parentOrNull.getNameCount() ?
                            result :
                            parentOrNull.toString().replace('\\', '/') + "/" + result;
                }
            }
        }

        return result;
    }

    /**
     * Same parameter encoding as calcFqnForTrace, but the folder comes from the project's mapping
     * of the file back to its relative original path. The sources root is not consulted here.
     */
    default String calcFqn(IProjectContext projectContext) {
        String result = getFullyQualifiedName();
        if (this instanceof ArMethod method) {
            final String params =
                    "(" +
                    String.join(
                        ",",
                        method.getParameters()
                              .stream()
                              .map(param -> URLEncoder.encode(param, StandardCharsets.UTF_8))
                              .toList()) +
                    ")";
            result = result + params;
        }

        // A startup helper takes the file of its real type, so its name is placed under that
        // type's folder rather than its own.
        final String filePath =
                this instanceof ArStartupHelperMethod startupHelper ?
                        startupHelper.getRealType().getFilepathOrNull() :
                        getFilepathOrNull();
        if (filePath != null) {
            Path fileFolder = projectContext.getRelativeOriginalFile(Path.of(filePath)).getParent();
            // A file with no parent folder in its relative original path keeps the bare FQN.
            if (fileFolder != null) {
                result = FilenameUtils.separatorsToUnix(fileFolder.toString()) +
                         FilenameUtils.separatorsToUnix("/") +
                         result;
            }
        }

        return result;
    }

    /**
     * Equal ids compare equal. Between two ArTypes the order is FQN, then start line, start
     * column, end line and end column, with a missing position counting as 0. Types that stay
     * tied, and non-type nodes, fall back to the ArCfgNode ordering. For example, with the same
     * FQN, a start of 10:4 against 12:0 returns -2.
     */
    @Override
    default int compareTo(ArBase arBase) {
        if (this.getId() == arBase.getId()) {
            return 0;
        }

        if (arBase instanceof ArType arType) {
            int cmp = this.getFullyQualifiedName().compareTo(arType.getFullyQualifiedName());
            if (0 != cmp) {
                return cmp;
            }

            int thisStartLine = 0, thisStartColumn = 0;
            ArPosition thisStartPos = getStartPosition();
            if (thisStartPos != null) {
                thisStartLine = thisStartPos.getLine();
                thisStartColumn = thisStartPos.getColumn();
            }

            int otherStartLine = 0, otherStartColumn = 0;
            ArPosition otherStartPos = arType.getStartPosition();
            if (otherStartPos != null) {
                otherStartLine = otherStartPos.getLine();
                otherStartColumn = otherStartPos.getColumn();
            }

            if (thisStartLine != otherStartLine) {
                return thisStartLine - otherStartLine;
            }
            if (thisStartColumn != otherStartColumn) {
                return thisStartColumn - otherStartColumn;
            }

            int thisEndLine = 0, thisEndColumn = 0;
            ArPosition thisEndPos = getEndPosition();
            if (thisEndPos != null) {
                thisEndLine = thisEndPos.getLine();
                thisEndColumn = thisEndPos.getColumn();
            }

            int otherEndLine = 0, otherEndColumn = 0;
            ArPosition otherEndPos = arType.getEndPosition();
            if (otherEndPos != null) {
                otherEndLine = otherEndPos.getLine();
                otherEndColumn = otherEndPos.getColumn();
            }

            if (thisEndLine != otherEndLine) {
                return thisEndLine - otherEndLine;
            }
            if (thisEndColumn != otherEndColumn) {
                return thisEndColumn - otherEndColumn;
            }
        }

        // Reached both for non-ArType arguments and for ArTypes with identical names and spans, so
        // ties are settled by the inherited comparison.
        return ArCfgNode.super.compareTo(arBase);
    }

    /**
     * Returns false only when the language-specific value "isRelevantForEntryPoint" is the Boolean
     * false. An absent value or one of another type keeps the type as a candidate.
     */
    default boolean isCandidateForEntryPoints() {
        return !(this.getLanguageSpecificDataOrNull(
                "isRelevantForEntryPoint"
        ) instanceof Boolean b) || b;
    }
}
