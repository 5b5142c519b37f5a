/*
 * Resolves entry point DTOs for one source file into EntryPointInfo records tied to parsed AR
 * nodes and collects them into an EntryPointsDefinition accumulator. collectEntryArTypes drives
 * the work: a DTO either carries its ArType or is located by position as a function or type, the
 * whole file, or an expression, and each match must pass a debug-start name filter to become an
 * entry. Expression entries get a synthetic invoker helper method wired into the file's AR graph
 * and cache, while ArType entries may fan out to overriding types found by a type analysis
 * compiler. Backup entries are held aside and merged into the main accumulator at the end, only
 * where no primary entry covers the same node. Matches that are neither backup nor low also record
 * their node ids in the project context's entry node id set.
 */
package io.mend.analysis.entries;

import io.mend.analysis.EntryParameterDto;
import io.mend.analysis.EntryPointDto;
import io.mend.analysis.LocalVariableInfo;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.SnippetUtils;
import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisCompiler;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.DbgEnvVarNames;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.analysis.utils.cache.state.StateCacheManagerFactory;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no per-call state of its own; each collectEntryArTypes call works on one file, while the
 * project context it writes entry node ids and labels into is shared across calls.
 */
@Slf4j
public class EntryPointDtoToInfoUtil {

  /**
   * Prefix of the name given to synthetic invoker methods built for expression entries; the entry
   * identifier's name is appended, so an identifier handler yields
   * Invoker-helper-method-for-handler.
   */
  public static final String INVOKER_HELPER_METHOD_PREFIX = "Invoker-helper-method-for-";
  /**
   * Prefix for the synthetic parameter and argument names of an invoker method, numbered from zero
   * per argument info, e.g. _helper_arg_0 and _helper_arg_1 for two infos.
   */
  public static final String HELPER_ARGUMENT_PREFIX = "_helper_arg_";
  private final IProjectContext projectContext;
  private final IParser parser;
  /**
   * Tested with the path from the project context's relative-original-file mapping; false lets
   * collectEntryArTypes skip a file whose DTOs are all local.
   */
  private final Predicate<Path> entryPointsToBeCollectedForRelativeOriginalFilePred;

  public EntryPointDtoToInfoUtil(
      IProjectContext projectContext,
      IParser parser,
      Predicate<Path> entryPointsToBeCollectedForRelativeOriginalFilePred) {
    this.projectContext = projectContext;
    this.parser = parser;
    this.entryPointsToBeCollectedForRelativeOriginalFilePred =
        entryPointsToBeCollectedForRelativeOriginalFilePred;
  }

  /**
   * Resolves every DTO of one file in list order and adds the results to the accumulator; a DTO
   * that throws during positional resolution is logged and skipped so the rest still run. The
   * eviction callback is only handed on to the state cache used when searching for overriding
   * types.
   */
  public void collectEntryArTypes(
      Path path,
      List<EntryPointDto> sortedPositions,
      EntryPointsDefinition entryPointsDefinitionAccu,
      Runnable stateCacheHeapEvictionCallback) {
    // A DTO with the inherited-methods flag can yield entries in other files through overriding
    // types, so the file filter may only short-circuit when no DTO has that flag.
    boolean someDtoMightBeNonLocal =
        sortedPositions.stream().anyMatch(EntryPointDto::isInheritedEntryMethodsAreAlsoEntryMethods);
    if (!someDtoMightBeNonLocal) {
      Path relativeOriginalFile = projectContext.getRelativeOriginalFile(path);
      if (!entryPointsToBeCollectedForRelativeOriginalFilePred.test(relativeOriginalFile)) {
        return; // skip this file - all definitions are for places we do not need to look into
      }
    }

    // Backup entries are parked here rather than in the caller's accumulator, so the merge at the
    // end can see which nodes the primary entries already cover.
    EntryPointsDefinition backupEntryPointDefinitionsAccu = EntryPointsDefinition.empty();
    Path rootPath = projectContext.getRootPath();
    Path resolvedPath = rootPath.resolve(path);
    // Each candidate's fully qualified name is tested as a whole-string match against this
    // pattern; names that do not match are logged and skipped, never added.
    Pattern dbgStartPattern =
        DbgEnvVarNames.mkMatchPattern("MEND_SAST_DEBUG_START");
    Predicate<String> dbgStartPred = dbgStartPattern.asMatchPredicate();
    // Parsing and sorting are built as Memoization suppliers and requested only from the branches
    // that need them, so a file whose DTOs all carry their ArType is never parsed here; the sort
    // reuses the same parsed file.
    Memoization<ArFile> arFileMemo = new Memoization<>(() -> parser.parse(resolvedPath));
    Memoization<List<ArType>> sortedDescendantTypesMemo =
        new Memoization<>(
            () -> {
              // The file itself is a candidate too, so a position inside the file but outside
              // every narrower type can still resolve to the file.
              ArrayList<ArType> sortedDescendantTypes = new ArrayList<>();
              ArFile arFile = arFileMemo.get();
              sortedDescendantTypes.add(arFile);
              arFile
                  .getDescendantsCopy()
                  .forEach(
                      arNode -> {
                        if (arNode instanceof ArType descendantType) {
                          // Only types with both positions qualify, as the sort and the
                          // containment test read them; literals and types not marked as entry
                          // candidates are left out.
                          if (null != descendantType.getStartPosition()
                              && null != descendantType.getEndPosition()
                              && !(descendantType instanceof ArLiteral)
                              && descendantType.isCandidateForEntryPoints()) {
                            sortedDescendantTypes.add(descendantType);
                          }
                        }
                      });
              // NOTE: ties are broken by prioritizing non-inline methods,
              // so that inline methods can't be passed as containing types
              sortedDescendantTypes.sort(
                  (t1, t2) -> {
                    ArPosition p1 = t1.getStartPosition();
                    ArPosition p2 = t2.getStartPosition();
                    int cmp = Integer.compare(p1.getLine(), p2.getLine());
                    if (0 != cmp) {
                      return cmp;
                    }
                    cmp = Integer.compare(p1.getColumn(), p2.getColumn());
                    if (0 != cmp) {
                      return cmp;
                    }
                    // On equal line and column, Boolean.compare puts false before true, so a type
                    // with flag bit 0x200 set sorts ahead of one without it, and the backward scan
                    // in getArTypeAtPositionOrNull, which starts at the later element, meets the
                    // one without the bit first.
                    cmp =
                        Boolean.compare(
                            0 == (t1.getFlags() & 0x200),
                            0 == (t2.getFlags() & 0x200));
                    return cmp;
                  });
              return sortedDescendantTypes;
            });
    for (EntryPointDto pos : sortedPositions) {
      // A DTO that already carries its ArType skips the positional lookup and the parse.
      if (null != pos.getArTypeOrNull()) {
        addEntryPointsForArType(
            pos.getArTypeOrNull(),
            pos,
            path,
            entryPointsDefinitionAccu,
            backupEntryPointDefinitionsAccu,
            stateCacheHeapEvictionCallback,
            dbgStartPattern,
            dbgStartPred);
      } else {
        try {
          // Element types other than the three handled below are ignored.
          switch (pos.getElementType()) {
            case FUNCTION, TYPE:
              // For lambda DTOs the lookup passes over constructors, so the result is the
              // latest-starting non-constructor type containing the position.
              ArType arType =
                  getArTypeAtPositionOrNull(
                      pos.getRow(),
                      pos.getCol(),
                      sortedDescendantTypesMemo.get(),
                      pos.isForLambda());
              if (null == arType) {
                log.warn(
                    "Entry {} could not be resolved as an ArType in '{}'", pos.toLog(), path);
              } else {
                addEntryPointsForArType(
                    arType,
                    pos,
                    path,
                    entryPointsDefinitionAccu,
                    backupEntryPointDefinitionsAccu,
                    stateCacheHeapEvictionCallback,
                    dbgStartPattern,
                    dbgStartPred);
              }
              break;
            // File and expression results go straight to the accumulators; unlike the ArType path
            // they get no scope additions and no subclass fan-out.
            case FILE:
              EntryPointInfo entryPointInfo =
                  getEntryPointForFile(pos, path, arFileMemo.get(), dbgStartPattern, dbgStartPred);
              if (entryPointInfo != null) {
                addEpToAccu(
                    pos.isBackup(),
                    entryPointInfo,
                    entryPointsDefinitionAccu,
                    backupEntryPointDefinitionsAccu);
              }
              break;
            case EXPRESSION:
              entryPointInfo = getEntryPointForExpression(pos, path, arFileMemo.get(), dbgStartPattern, dbgStartPred);
              if (entryPointInfo != null) {
                addEpToAccu(
                    pos.isBackup(),
                    entryPointInfo,
                    entryPointsDefinitionAccu,
                    backupEntryPointDefinitionsAccu);
              }
              break;
            default:
              // do nothing
          }
        } catch (Exception e) {
          // Only positional resolution is inside this try; the branch for DTOs that carry an
          // ArType is not wrapped.
          log.error("Error while resolving entry {} in '{}': {}", pos.toLog(), path, e.getMessage(), e);
        }
      }
    }
    // Merges backups per file: when a file's backup and primary entries together number more than
    // one, file-level backup entries are dropped first, e.g. one backup file entry plus one
    // primary method entry sums to 2, so only the method stays, while a lone backup file entry is
    // kept.
    for (Path backupPath : backupEntryPointDefinitionsAccu.entryFiles()) {
      List<EntryPointInfo> backupEntryPointInfos =
          backupEntryPointDefinitionsAccu.entries(backupPath);
      if (backupEntryPointInfos.size() + entryPointsDefinitionAccu.entries(backupPath).size() > 1) {
        backupEntryPointInfos.removeIf(epi -> epi.arType() instanceof ArFile);
      }

      // A backup whose node id already appears among the primary entries for the same path is
      // skipped; the rest are added with backup=false and no backup accumulator, which routes them
      // into the primary accumulator.
      for (EntryPointInfo backupEntryPointInfo : backupEntryPointInfos) {
        int candidateId = backupEntryPointInfo.arType().getId();
        List<EntryPointInfo> entryPointsAlreadyInAccu =
            entryPointsDefinitionAccu.entries(backupPath);
        boolean found =
            entryPointsAlreadyInAccu.stream()
                .anyMatch(epInAccu -> epInAccu.arType().getId() == candidateId);
        if (!found) {
          addEpToAccu(false, backupEntryPointInfo, entryPointsDefinitionAccu, null);
        }
      }
    }
  }

  /**
   * Turns one resolved ArType into an entry, adds it to the accumulator chosen by the backup flag,
   * then extends scopes and, when the entry applies to subclasses, adds one entry per overriding
   * type under the same backup flag. Scope changes happen whenever the debug filter lets the type
   * through, whatever the accumulator then keeps.
   */
  private void addEntryPointsForArType(
      ArType arType,
      EntryPointDto pos,
      Path path,
      EntryPointsDefinition entryPointsDefinitionAccu,
      EntryPointsDefinition backupEntryPointDefinitionsAccu,
      Runnable stateCacheHeapEvictionCallback,
      Pattern dbgStartPattern,
      Predicate<String> dbgStartPred) {

    EntryPointInfo entryPointInfo =
        mkEntryPointForArType(dbgStartPattern, dbgStartPred, pos, path, arType, projectContext);
    if (entryPointInfo != null) {
      addEpToAccu(
          pos.isBackup(),
          entryPointInfo,
          entryPointsDefinitionAccu,
          backupEntryPointDefinitionsAccu);
      addLocalVarInfoNamesToScope(arType, entryPointInfo);
      addClassVarInfoNamesToScope(arType, entryPointInfo);

      if (entryPointInfo.alsoInSubclasses()) {
        for (EntryPointInfo ep :
            mkEntryPointsForOverridingArTypes(
                entryPointInfo,
                dbgStartPattern,
                dbgStartPred,
                pos,
                path,
                stateCacheHeapEvictionCallback)) {
          addEpToAccu(
              pos.isBackup(),
              ep,
              entryPointsDefinitionAccu,
              backupEntryPointDefinitionsAccu);
        }
      }
    }
  }

  /**
   * For a method inside a class, looks up the tainted entry parameters listed under the class's
   * name and makes each name resolve to the class from the method: the name is added to the class
   * scope if absent, and the method's scope for it is reset to the class every time. A null map, a
   * non-method, or a method without a class does nothing.
   */
  private void addClassVarInfoNamesToScope(ArType arType, EntryPointInfo entryPointInfo) {
    if (arType instanceof ArMethod arMethod && arMethod.getContainingClass() != null) {

      ArClass containingClass = arMethod.getContainingClass();

      Map<String, List<EntryParameterDto>> classToTaintedEntryParameters =
          entryPointInfo.classToTaintedEntryParameters();
      if (classToTaintedEntryParameters == null) {
        return;
      }
      List<EntryParameterDto> classVarInfos =
          classToTaintedEntryParameters.get(containingClass.getName());
      if (classVarInfos != null) {
        for (EntryParameterDto classVarInfo : classVarInfos) {
          String name = classVarInfo.getName();
            if (!containingClass.getScopeNames().contains(name)) {
                containingClass.addNameToScope(name);
            }
            arMethod.resetScopeToType(name, containingClass);
        }
      }
    }
  }

  /**
   * Adds each local variable name the entry declares to the type's own scope and binds it there;
   * names already in scope are left bound as they were.
   */
  private void addLocalVarInfoNamesToScope(ArType arType, EntryPointInfo entryPointInfo) {
    for (LocalVariableInfo localVarInfo : entryPointInfo.localVariableInfos()) {
      String name = localVarInfo.name();
      if (!arType.getScopeNames().contains(name)) {
        arType.addNameToScope(name);
        arType.resetScopeToThisType(name);
      }
    }
  }

  /**
   * Expects the list sorted by start position as built in collectEntryArTypes; returns null for an
   * empty list or when no candidate contains the position.
   */
  private static ArType getArTypeAtPositionOrNull(
      int row,
      int col,
      List<ArType> descendantTypesSortedByStartPos,
      boolean skipConstructorCalls) {
    int sz = descendantTypesSortedByStartPos.size();
    if (sz == 0) {
      return null;
    }
    // <= row and column
    int begin = 0;
    // Example with starts (1,0),(3,4),(3,10),(7,2) and position row 3, column 8: mid=2 starts
    // later so end=1, then mid=1 starts earlier so begin=1, leaving index 1 as the last start at
    // or before the position.
    int end = sz - 1;

    // find last entry starting at or before row and column
    while (begin < end) {
      // Rounding up keeps the loop moving because success sets begin=mid; with begin=2 and end=3
      // this gives mid=3, whereas (2+3)/2=2 would repeat forever if index 2 qualified.
      int mid = (begin + end + 1) / 2;
      ArType candidate = descendantTypesSortedByStartPos.get(mid);
      ArPosition candidateStartPos = candidate.getStartPosition();
      boolean candidateStartsAtOrBeforeRowAndColumn =
          candidateStartPos.getLine() < row
              || (row == candidateStartPos.getLine()) && (candidateStartPos.getColumn() <= col);
      if (candidateStartsAtOrBeforeRowAndColumn) {
        // candidate starts at or before row and column
        begin = mid;
      } else {
        // candidate starts after row and column
        end = mid - 1;
      }
    }
    // Walks backwards because an earlier-starting type can still enclose the position when later
    // ones ended before it; the first container found wins, with constructors passed over only
    // when requested.
    for (int i = begin; i >= 0; i--) {
      ArType candidate = descendantTypesSortedByStartPos.get(i);
      if (candidate.containsPosition(row, col)) {
        if (skipConstructorCalls && isConstructor(candidate)) {
          continue;
        } else {
          return candidate;
        }
      }
    }
    return null;
  }

  private static boolean isConstructor(ArType arType) {
    return (arType instanceof ArMethod method) && method.isConstructor();
  }

  /**
   * A backup entry goes to the backup accumulator only when one is given; with null it lands in
   * the main one, which the final merge relies on. Adding goes through
   * addEntryPointIfBodyNotEmpty, so the accumulator decides whether the entry is kept.
   */
  private static void addEpToAccu(
      boolean backup,
      EntryPointInfo entryPointInfo,
      EntryPointsDefinition accu,
      EntryPointsDefinition backupAccuOrNull) {
    EntryPointsDefinition entryPointsDefinition =
        backup && null != backupAccuOrNull ? backupAccuOrNull : accu;
    entryPointsDefinition.addEntryPointIfBodyNotEmpty(entryPointInfo);
  }

  /**
   * Makes a file-level entry whose node is the ArFile itself, provided the file's fully qualified
   * name passes the debug filter; every other field is copied from the DTO.
   */
  private EntryPointInfo getEntryPointForFile(
      EntryPointDto pos, Path path, ArFile arFile, Pattern dbgStartPattern, Predicate<String> dbgStartPred) {
    String arFileFqn = arFile.getFullyQualifiedName();
    if (dbgStartPred.test(arFileFqn)) {
      log.info(
          "Entry {} in '{}' resolved to file level entry point{}",
          pos.toLog(),
          path.toString(),
          null == pos.getReasonOrNull() ? "" : ", " + pos.getReasonOrNull());
      // Only DTOs that are neither backup nor low register their node id as an entry node in the
      // project context.
      if (!pos.isBackupOrLow()) {
        projectContext.getEntryNodeIds().add(arFile.getId());
      }
      return new EntryPointInfo(
          path,
          arFile,
          pos.isInheritedEntryMethodsAreAlsoEntryMethods(),
          pos.isEntryMethodParametersAreTainted(),
          pos.isReturnValueIsSinkForFrameworkSimulationUnrenderedResponse(),
          pos.getArTypeQuitePossiblyProducesHtml(),
          pos.getFrameworkNames(),
          pos.getParamNamesToBeTaintedOrNull(),
          pos.getArgumentInfos(),
          pos.getLocalVariableInfos(),
          pos.isBackup(),
          pos.isLow(),
          pos.getUrls(),
          pos.getClassToTaintedEntryParameters());
    } else {
      log.info(
          "Skipping file start point {} because it does not match {}", arFileFqn, dbgStartPattern);
      return null;
    }
  }

  /**
   * Resolves an expression DTO to one identifier and wraps it in a synthetic invoker method that
   * becomes the entry's node; returns null with a warning when no node, several invocations, no
   * identifier, or several distinct identifier names are found.
   */
  private EntryPointInfo getEntryPointForExpression(
      EntryPointDto pos, Path path, ArFile arFile, Pattern dbgStartPattern, Predicate<String> dbgStartPred) {

    // Nodes starting exactly at the DTO position are preferred; only when there are none is the
    // looser isStartPositionIgnoreEnding match tried.
    List<ArNode> nodesByPosition =
        arFile.getNodeList().stream().filter(node -> node.isStartPosition(pos.getRow(), pos.getCol())).toList();
    if (nodesByPosition.isEmpty()) {
      nodesByPosition = arFile.getNodeList().stream().filter(node -> node.isStartPositionIgnoreEnding(pos.getRow(), pos.getCol())).toList();
      if (nodesByPosition.isEmpty()) {
        log.warn("No node was found for entry: {}, in file: {}", pos.toLog(), path.toString());
        return null;
      }
    }

    List<ArMethodInvocation> methodInvocations =
        nodesByPosition.stream()
            .filter(node -> node.isInstance(ArMethodInvocation.class))
            .map(ArMethodInvocation.class::cast)
            .toList();

    // Two or more invocations starting at the same position are ambiguous, so no entry is made.
    if (methodInvocations.size() > 1) {
      log.warn(
          "More than one method invocation was found for entry: {}, in file: {}",
          pos.toLog(), path.toString());
      return null;
    }
    // we would like to create an entry for the identifier, not for the method invocation (which is
    // expression)
    ArIdentifier identifier =
        (methodInvocations.size() == 1)
            ? methodInvocations.get(0).getIdentifierForResultOrNull()
            : null;
    // Holds every identifier node that stands for the entry; all of them are registered and
    // rescoped to the file, while identifier alone names the helper.
    List<ArIdentifier> identifiers = new ArrayList<>();
    if (identifier == null) {
      identifiers =
          nodesByPosition.stream()
              .filter(node -> node.isInstance(ArIdentifier.class))
              .map(ArIdentifier.class::cast)
              .toList();
      // Identifiers nested inside another name's range are dropped before the ambiguity check
      // below.
      identifiers = filterOuterIdentifiers(identifiers);
      if (identifiers.isEmpty()) {
        // try and search for member expression identifiers (e.g., this.name = ..)
        @SuppressWarnings("DataFlowIssue")
        ArMemberExpression memberExpression =
            nodesByPosition.stream()
                .filter(node -> node.isInstance(ArMemberExpression.class))
                .map(ArMemberExpression.class::cast)
                .findFirst()
                .orElse(null);
        // This relies on a member expression existing at this position. With assertions
        // disabled, a missing one fails with a NullPointerException on the next line, which the
        // caller catches and logs.
        assert (memberExpression != null);
        // Only an assignment whose left side is an identifier supplies the name; otherwise
        // identifier stays null and the method returns null below.
        if (memberExpression.getParent() instanceof ArAssignment arAssignment) {
          if (arAssignment.getLhs() instanceof ArIdentifier) {
            identifier = (ArIdentifier) arAssignment.getLhs();
            identifiers = List.of(identifier);
            log.warn(
                "Using member expression identifier '{}' for entry: {}, in file: {}",
                identifier.getName(),
                pos.toLog(),
                path.toString());
          }
        }
        if (identifier == null) {
          log.warn(
              "No identifier was found for entry: {}, in file: {}", pos.toLog(), path.toString());
          return null;
        }
      }
      // Several nodes with the same name count as one identifier and all stay for registration;
      // e.g. names {a, a} pass with the first as identifier, while {a, b} is rejected.
      if (!identifiers.isEmpty()) {
        if (identifiers.stream()
                .map(ArIdentifier::getName)
                .collect(Collectors.toSet())
                .size()
            > 1) {
          log.warn(
              "More than one identifier was found for entry: {}, in file: {}",
              pos.toLog(), path.toString());
          return null;
        }
        identifier = identifiers.get(0);
      }
    } else {
      // The invocation's result identifier becomes the only entry node.
      identifiers.add(identifier);
    }
    if (!pos.isBackupOrLow()) {
      projectContext
          .getEntryNodeIds()
          .addAll(identifiers.stream().map(ArBase::getId).collect(Collectors.toSet()));
    }

    // The helper is built and the name added to the file's startup helper variables and scope
    // before the debug filter runs, so these changes to the AR stay even when the entry is then
    // skipped.
    ArMethod helperInvokerMethod =
        createInvokerHelperMethod(pos, arFile, identifier, projectContext, identifiers);
    arFile.addStartupHelperMethodVariable(identifier.getName());
    arFile.addNameToScope(identifier.getName());
    // The filter sees the file's fully qualified name and the identifier joined by a colon, e.g.
    // identifier app in file F is tested as F:app.
    String identifierFqn = arFile.getFullyQualifiedName() + ":" + identifier.getName();
    if (dbgStartPred.test(identifierFqn)) {
      log.info(
          "Entry {} in '{}' resolved to identifier {}{}. Low: {}, Backup: {}",
          pos.toLog(),
          path.toString(),
          identifier.getName(),
          null == pos.getReasonOrNull() ? "" : ", " + pos.getReasonOrNull(),
          pos.isLow(),
          pos.isBackup());

      // The entry's node is the proxy of the helper method, not the identifier, so the entry
      // starts at the synthetic call.
      return new EntryPointInfo(
          path,
          ArProxyUtils.implToProxy(helperInvokerMethod),
          pos.isInheritedEntryMethodsAreAlsoEntryMethods(),
          pos.isEntryMethodParametersAreTainted(),
          pos.isReturnValueIsSinkForFrameworkSimulationUnrenderedResponse(),
          pos.getArTypeQuitePossiblyProducesHtml(),
          pos.getFrameworkNames(),
          pos.getParamNamesToBeTaintedOrNull(),
          pos.getArgumentInfos(),
          pos.getLocalVariableInfos(),
          pos.isBackup(),
          pos.isLow(),
          pos.getUrls(),
          pos.getClassToTaintedEntryParameters());
    } else {
      log.info(
          "Skipping expression start point {} because it does not match {}",
          identifierFqn,
          dbgStartPattern);
      return null;
    }
  }

  /*
  Remove identifier entries which are also part of another outer identifier entry.
  E.g., in the expression a.test(2 + b.test()), a is the outer identifier, and b is part of its range.
   */
  public static List<ArIdentifier> filterOuterIdentifiers(List<ArIdentifier> nodesOrNull) {
    // Keeps an identifier unless another identifier with a different name has a range containing
    // it; same-named identifiers never remove each other. E.g. x over 1:0-1:20 and y over 1:5-1:6
    // leaves only x. A null or single-element list is returned as given.
    if (nodesOrNull != null && nodesOrNull.size() > 1) {
      return nodesOrNull.stream()
          .filter(
              node ->
                  nodesOrNull.stream()
                      .filter(inner -> node != inner)
                      .noneMatch(
                          inner ->
                              !node.getName().equals(inner.getName())
                                  && inner.getArRange().contains(node.getArRange())))
          .collect(Collectors.toList());
    }
    return nodesOrNull;
  }

  private static ArMethod createInvokerHelperMethod(
      EntryPointDto pos,
      ArFile arFile,
      ArIdentifier realEntryIdentifier,
      IProjectContext projectContext,
      List<ArIdentifier> realEntryNodes) {

    // create a new method that calls the expression entry
    ArrayList<String> helperMethodArguments = new ArrayList<>();
    ArrayList<ArNode> invocationArguments = new ArrayList<>();
    // One helper parameter and one matching argument identifier per argument info, so the helper
    // forwards its parameters by position; with two infos it takes _helper_arg_0 and _helper_arg_1
    // and passes both on.
    for (int i = 0; i < pos.getArgumentInfos().size(); i++) {
      helperMethodArguments.add(HELPER_ARGUMENT_PREFIX + i);
      invocationArguments.add(new ArIdentifierImpl(HELPER_ARGUMENT_PREFIX + i));
    }

    // using expression entry identifier as the containing method position
    ArIdentifier realEntryImpl = (ArIdentifier) ArProxyUtils.proxyToImpl(realEntryIdentifier);

    // create the renamed Invoker method
    String methodName = INVOKER_HELPER_METHOD_PREFIX + realEntryIdentifier.getName();
    // The helper takes the start and end of the entry identifier's implementation node as its
    // range, the same range its invocation gets.
    ArMethodImpl helperInvokerMethod =
        new ArMethodImpl(
            methodName,
            helperMethodArguments,
            ArRange.of(realEntryImpl.getArRange().getStart(), realEntryImpl.getArRange().getEnd()));

    String invokedHash = getInvokedHashOrNull(realEntryIdentifier, projectContext);
    helperInvokerMethod.setInvokedHashOrNull(invokedHash);
    ArMethodInvocation helperInvocation =
        createInvocationStatement(
            realEntryIdentifier, invocationArguments, realEntryImpl, helperInvokerMethod);

    // connect entry and exit nodes and set parents
    helperInvokerMethod.getEntryNode().connect(helperInvocation);
    // The helper's control flow is one path: entry node, then the invocation, then exit node.
    helperInvocation.connect(helperInvokerMethod.getExitNode());
    connectInvokerMethod(
        arFile, projectContext.getLanguage(), helperInvokerMethod, realEntryImpl, realEntryNodes);
    return helperInvokerMethod;
  }

  /**
   * Temp-named identifiers are keyed by a hash of their source snippet, computed against the
   * project root, when one is available; otherwise, and for all other names, the identifier's own
   * name is used.
   */
  private static String getInvokedHashOrNull(
      ArIdentifier realEntryIdentifier, IProjectContext projectContext) {
    if (ArType.isTempName(realEntryIdentifier.getName())) {
      String invokedHash = SnippetUtils.getHashedSnippet(realEntryIdentifier, projectContext.getRootPath());
      if (invokedHash != null) {
        return invokedHash;
      }
    }
    return realEntryIdentifier.getName();
  }

  private static void connectInvokerMethod(
      ArFile arFile,
      Language language,
      ArMethodImpl helperInvokerMethod,
      ArIdentifier realEntryImpl,
      List<ArIdentifier> realEntryNodes) {

    // Requires the file's implementation node to be an ArFileImpl; the cast fails otherwise.
    ArFileImpl arFileImpl = (ArFileImpl) arFile.getArNodeImpl();
    arFileImpl.addToStartupHelperMethods(helperInvokerMethod);

    // The helper becomes a declaration of the type containing the entry identifier, which need not
    // be the file; the entry identifiers are then rescoped to the file itself.
    helperInvokerMethod.setParent(realEntryImpl.getContainingType());
    realEntryImpl.getContainingType().addDeclaration(helperInvokerMethod);

    // reset the scope of the expression entry nodes to the file
    realEntryNodes.forEach(identifier -> identifier.resetScope(arFileImpl));

    // Initialization and part connection run only after parent and declaration are set, and the
    // file cache is updated last with the finished helper.
    helperInvokerMethod.initialize(language);
    helperInvokerMethod.connectPartsAndJoinNodes();
    ArFileCache.getInstance().updateNodes(arFileImpl, helperInvokerMethod);
  }

  private static ArMethodInvocation createInvocationStatement(
      ArIdentifier realEntryIdentifier,
      List<ArNode> invocationArguments,
      ArNode realEntryImpl,
      ArMethodImpl helperInvokerMethod) {
    // create the entry point invokation (calling the expression entry)
    ArIdentifierImpl target =
        new ArIdentifierImpl(realEntryIdentifier.getName(), realEntryIdentifier.getArRange());
    // The call target is a fresh identifier with the entry's name and range rather than the entry
    // node itself, so the original node keeps its own parent.
    ArMethodInvocationImpl helperInvocation =
        new ArMethodInvocationImpl(
            target,
            null,
            invocationArguments,
            ArRange.of(
                realEntryImpl.getArRange().getStart(), realEntryImpl.getArRange().getEnd()));

    // Links the target and each argument to the call and the call to the helper; the helper's own
    // parent is set later in connectInvokerMethod.
    target.setParent(helperInvocation);
    invocationArguments.forEach(arg -> arg.setParent(helperInvocation));
    helperInvocation.setParent(helperInvokerMethod);

    return helperInvocation;
  }

  private EntryPointInfo mkEntryPointForArType(
      Pattern dbgStartPattern,
      Predicate<String> dbgStartPred,
      EntryPointDto pos,
      Path path,
      ArType arType,
      IProjectContext projectContext) {
    // Returns null when the type's fully qualified name fails the debug filter; otherwise
    // registers the node id for DTOs that are neither backup nor low, copies each DTO label onto
    // the type in the project context, and builds the entry from the DTO's fields.
    String arTypeFqn = arType.getFullyQualifiedName();
    if (dbgStartPred.test(arTypeFqn)) {
      log.info(
          "Entry {} in file {} resolved to '{}',{}{}. Low: {}, Backup: {}",
          pos.toLog(),
          path,
          arType.getName(),
          mkPos(arType),
          null == pos.getReasonOrNull() ? "" : ", (" + pos.getReasonOrNull() + ")",
          pos.isLow(),
          pos.isBackup());
      if (!pos.isBackupOrLow()) {
        projectContext.getEntryNodeIds().add(arType.getId());
      }
      // Add labels from the entry point to the ArType
      for (String label : pos.getLabels()) {
        projectContext.addLabel(arType, label);
        log.debug("Added label '{}' to AR type '{}' from entry point at ({}, {})",
            label, arType.getName(), pos.getRow(), pos.getCol());
      }
      return new EntryPointInfo(
          path,
          arType,
          pos.isInheritedEntryMethodsAreAlsoEntryMethods(),
          pos.isEntryMethodParametersAreTainted(),
          pos.isReturnValueIsSinkForFrameworkSimulationUnrenderedResponse(),
          pos.getArTypeQuitePossiblyProducesHtml(),
          pos.getFrameworkNames(),
          pos.getParamNamesToBeTaintedOrNull(),
          pos.getArgumentInfos(),
          pos.getLocalVariableInfos(),
          pos.isBackup(),
          pos.isLow(),
          pos.getUrls(),
          pos.getClassToTaintedEntryParameters());

    } else {
      log.info("Skipping start point {} because it does not match {}", arTypeFqn, dbgStartPattern);
      return null;
    }
  }

  /**
   * Formats the start position as (line,column) for the log, e.g. (12,4).
   */
  private static String mkPos(ArType arType) {
    ArPosition pos = arType.getStartPosition();
    return "(" + pos.getLine() + "," + pos.getColumn() + ")";
  }

  private List<EntryPointInfo> mkEntryPointsForOverridingArTypes(
      EntryPointInfo info,
      Pattern dbgStartPattern,
      Predicate<String> dbgStartPred,
      EntryPointDto arTypePos,
      Path arTypePath,
      Runnable stateCacheHeapEvictionCallback) {
    // Collects one cloned entry per overriding type that passes the debug filter; any Throwable is
    // logged at info level, and whatever was collected before it is returned.
    ArrayList<EntryPointInfo> ret = new ArrayList<>();
    ArType arType = info.arType();
    try {
      // Each call builds a new compiler on the current thread's state cache, and the eviction
      // callback passed in goes to that cache.
      StateCacheManager<TypeAnalysisValue> stateCacheManager =
          StateCacheManagerFactory.getForCurrentThread(
              projectContext, TypeAnalysisValue.class, stateCacheHeapEvictionCallback);
      ITypeAnalysisCompiler compiler =
          projectContext.mkNewTypeAnalysisCompiler(
              parser,
              stateCacheManager,
              0,
              0,
              Configuration.getInstance().isEnableLazy());
      Set<ArType> overridingArTypes = compiler.getOverridingArTypes(arType);
      overridingArTypes.forEach(
          overridingArType -> {
            String subTypeFqn = overridingArType.getFullyQualifiedName();
            if (dbgStartPred.test(subTypeFqn)) {
              if (!arTypePos.isBackupOrLow()) {
                projectContext.getEntryNodeIds().add(overridingArType.getId());
              }
              // Entries go under the overriding type's own file path, falling back to the original
              // path when the type has no ArFile.
              ArFile overridingArFile = overridingArType.getArFileOrNull();
              Path pathOfOverridingFile =
                  null == overridingArFile ? arTypePath : Path.of(overridingArFile.getFilepath());
              ret.add(info.cloneWithNewTypeAndFile(pathOfOverridingFile, overridingArType));
              ArPosition overridingArTypePosOrNull =
                  overridingArType.getArNodeImpl().getStartPosition();
              // The path is relativized to the project root only for the log; Path.relativize
              // throws IllegalArgumentException when the two paths cannot be related, and the path
              // is then logged as it is.
              String overridingArTypePathOrNull = overridingArType.getFilepathOrNull();
              if (overridingArTypePathOrNull != null) {
                try {
                  overridingArTypePathOrNull =
                      projectContext
                          .getRootPath()
                          .relativize(Path.of(overridingArTypePathOrNull))
                          .toString();
                } catch (IllegalArgumentException e) {
                  // overridingArTypePathOrNull is already a relative path
                }
              }
              log.info(
                  "Entry position (in file {}) {}:{} in '{}' resolved to {}({}){} "
                      + "because it overrides {}:{} in resolved to {}({})",
                  arTypePath,
                  overridingArTypePosOrNull == null
                      ? "n/a"
                      : overridingArTypePosOrNull.getLine(),
                  overridingArTypePosOrNull == null
                      ? "n/a"
                      : overridingArTypePosOrNull.getColumn(),
                  overridingArTypePathOrNull == null ? "n/a" : overridingArTypePathOrNull,
                  overridingArType.getClass().getSimpleName(),
                  overridingArType.getName(),
                  null == arTypePos.getReasonOrNull() ? "" : ", " + arTypePos.getReasonOrNull(),
                  arTypePos.getRow(),
                  arTypePos.getCol(),
                  arType.getClass().getSimpleName(),
                  arType.getName());
            } else {
              log.info(
                  "Skipping start point {} because it does not match {}",
                  subTypeFqn,
                  dbgStartPattern);
            }
          });
    } catch (Throwable e) {
      log.info(
          "Could not determine overriding types of {}({}) in '{}'.",
          arType.getClass().getSimpleName(),
          arType.getName(),
          arTypePath.toString(),
          e);
    }
    return ret;
  }
}
