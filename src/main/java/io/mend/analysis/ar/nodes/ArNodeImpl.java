package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.TinyMap;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import static java.util.stream.Collectors.toCollection;

@Slf4j
public abstract class ArNodeImpl extends ArBaseImpl implements ArNode {
    private static final int INDENT_STEP = 4;

    @Serial
    private static final long serialVersionUID = 321526798381315928L;

    /**
     * Lazy caches for getReadIdentifiersOrMemberNames, one per flag value; transient, so they are
     * rebuilt after deserialization.
     */
    private transient Set<String> usedIdentifiers = null;
    private transient Set<String> usedIdentifiersOrMemberNames = null;

    @Getter
    private ArNode parent;

    @Getter
    private ArPosition startPosition;

    @Getter
    private ArPosition endPosition;

    private Map<String,Serializable> languageSpecificData;

    /**
     * The map is created only on the first non-null value; storing null removes the key, and
     * storing null into an absent map allocates nothing.
     */
    @Override
    public void setLanguageSpecificData(final String key, final Serializable valueOrNull) {
        if (null == languageSpecificData) {
            if (null == valueOrNull) {
                return;
            }
            languageSpecificData = new TinyMap<>();
        }
        if (null == valueOrNull) {
            languageSpecificData.remove(key);
        } else {
            languageSpecificData.put(key, valueOrNull);
        }
    }

    @Override
    public Serializable getLanguageSpecificDataOrNull(final String key) {
        if (null == languageSpecificData) {
            return null;
        }
        return languageSpecificData.get(key);
    }

    @Override
    public Set<String> getLiveLanguageSpecificKeys() {
        if (null == languageSpecificData) {
            return Set.of();
        }
        // Returns the live key view of the map, not a copy, so later puts and removes show through
        // it.
        return languageSpecificData.keySet();
    }

    @Override
    public ArType getContainingType() {
        ArNode cur = this;
        // Walks up parents until the first ArType; returns null if the root is reached without
        // one. The node itself is never returned, even if it is a type.
        while (true) {
            var nxt = cur.getParent();
            if (null == nxt || nxt instanceof ArType) {
                return (ArType) nxt;
            } else {
                cur = nxt;
            }
        }
    }

    @Override
    public ArClass getContainingClass() {
        ArNode cur = this;
        while (true) {
            var nxt = cur.getParent();
            if (null == nxt || nxt instanceof ArClass) {
                return (ArClass)nxt;
            } else {
                cur = nxt;
            }
        }
    }

    @Override
    public void setParent(final ArNode astParent) {
        // Parents must be ArNodeImpl or null; this is checked only when assertions are on.
        assert astParent == null || astParent instanceof ArNodeImpl;
        parent = astParent;
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Set<String> getReadIdentifiersOrMemberNames(final boolean onlyIdentifiers) {
        // The result is cached after the first call and never invalidated, so tree changes made
        // afterwards are not seen.
        if (null == (onlyIdentifiers ? usedIdentifiers : usedIdentifiersOrMemberNames)) {
            // it is potentially costly and we do it only once per ArNodeImpl
            var baseSetAccu = new HashSet<DataInstance>();
            collectReadIdentifiersAndMemberNames(this, baseSetAccu, onlyIdentifiers, true, false);
            var result = baseSetAccu.stream()
                    .map(DataInstance::getName)
                    .collect(toCollection(LinkedHashSet::new));
            if (onlyIdentifiers) {
                // Stored as an immutable copy so callers cannot change the cache.
                usedIdentifiers = Set.copyOf(result);
            } else {
                usedIdentifiersOrMemberNames = Set.copyOf(result);
            }
        }
        return onlyIdentifiers ? usedIdentifiers : usedIdentifiersOrMemberNames;
    }

    @Override
    public Set<String> getDefinedVariables() {
        Set<String> defined = new HashSet<>();
        if (this instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier lhs) {
            defined.add(lhs.getName());
        } else if (this instanceof ArInvocation invocation && null!=invocation.getIdentifierForResultOrNull()) {
            defined.add(invocation.getIdentifierForResultOrNull().getName());
        } else if (this instanceof ArEntryNode entry && entry.getContainingType() instanceof ArMethod arMethod) {
            defined.addAll(arMethod.getParameters());
        }
        // Only the first matching case applies: assignment to a plain identifier, then invocation
        // result, then method parameters at the entry node.
        return defined.isEmpty() ? Set.of() : defined;
    }

    @Override
    public boolean isInstance(final Class<?>... classes) {
        return Arrays.stream(classes).anyMatch(c-> c.isInstance(this));
    }

    @Override
    public ArNode getStatementOrNull() {
        ArNode cur = this;
        // Returns the ancestor whose parent is a type, i.e. the top-level statement; returns null
        // if this node is itself directly under a type and is a type, or if no type is above it.
        do {
            var astParent = cur.getParent();
            if (astParent instanceof ArType) {
                return cur instanceof ArType ? null : cur;
            }
            cur = astParent;
        } while (null != cur);
        return null;
    }

    @Override
    public void setArRange(final ArRange arRange) {
        // A null range leaves the positions unchanged instead of clearing them.
        if (arRange!=null) {
            setStartPosition(arRange.getStart());
            setEndPosition(arRange.getEnd());
        }
    }

    @Override
    public void setStartPosition(final ArPosition startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public void setEndPosition(final ArPosition endPosition) {
        this.endPosition = endPosition;
    }

    @Override
    public ArRange getArRange() {
        return ArRange.of(getStartPosition(), getEndPosition());
    }

    @Override
    public ArFile getArFileOrNull() {
        ArNode maybeFile = this;
        //noinspection ConstantValue
        while (maybeFile != null && !(maybeFile instanceof ArFile)) {
            maybeFile = maybeFile.getContainingType();
        }
        if (null == maybeFile) {
            return null;
        }
        return ((ArFile)maybeFile);
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        var result = new ArrayList<ArNode>();
        var work = new ArrayList<ArNode>();
        work.add(this);
        while (!work.isEmpty()) {
            // A stack with children pushed in reverse pops them left to right, giving pre-order.
            // E.g. children A, B with A having child C gives A, C, B.
            ArNode cur = work.remove(work.size()-1);
            var children = cur.getChildren();
            result.addAll(children);
            for (int i = children.size()-1; i >= 0 ; i--) {
                work.add(children.get(i));
            }
        }
        return result;
    }

    @Override
    public void preOrderDfsTraversal(final Consumer<ArNode> consumer) {
        var work = new ArrayList<ArNode>();
        work.add(this);
        while (!work.isEmpty()) {
            ArNode cur = work.remove(work.size()-1);
            // Null children are skipped here; getDescendantsCopy does not skip them and can add
            // nulls to its result.
            if (null == cur) {
                continue;
            }
            consumer.accept(cur);
            var children = cur.getChildren();
            for (int i = children.size()-1; i >= 0 ; i--) {
                work.add(children.get(i));
            }
        }
    }

    @Override
    public Set<DataInstance> getReadDataInstances(final boolean alsoTempVars) {
        var result = new HashSet<DataInstance>();
        collectReadIdentifiersAndMemberNames(this, result, false, alsoTempVars, true);
        return result;
    }

    @Override
    public Set<ArIdentifier> getReferencedIdentifiers() {
        var result = new LinkedHashSet<ArIdentifier>();
        collectReferencedInnerIdentifiers(this, result);
        return result;
    }

    private static void collectReferencedInnerIdentifiers(final ArNode currentNode, final Set<ArIdentifier> result) {
        if (currentNode instanceof ArIdentifier identifier) {
            result.add(identifier);
        }
        // Iterates over a copy, so the child list may change while the walk runs.
        Collection<ArNode> children = new ArrayList<>(currentNode.getChildren());
        for (final ArNode child : children) {
            collectReferencedInnerIdentifiers(child, result);
        }
    }

    private static void collectReadIdentifiersAndMemberNames(final ArNode currentNode, final Set<DataInstance> resultAccu,
                                              final boolean onlyIdentifiers, final boolean alsoTempVars,
                                              final boolean resolveTemporaryTargetsToRealIdentifiers) {
        if (null == currentNode) {
            return;
        }
        if (currentNode instanceof ArIdentifier identifier) {
            resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(identifier));
        }
        // A copy, because the invocation result identifier is removed from it below without
        // touching the node.
        Collection<ArNode> children = new ArrayList<>(currentNode.getChildren());
        // A member access records object plus member name; temp member names are left out unless
        // alsoTempVars is set.
        if (currentNode instanceof ArMemberExpression memberExpression && !onlyIdentifiers) {
            var member = memberExpression.getMember();
            if (alsoTempVars || !ArType.isTempName(member)) {
                resultAccu.add(DataInstance.mkDataInstanceFromMember(memberExpression.getObject(),
                                                                     memberExpression.getMember()));
            }
        } else if (currentNode instanceof ArMethodInvocation mi) {
            if (!onlyIdentifiers) {
                String methodNameOrNull = mi.getMethodNameOrNull();
                if (null != methodNameOrNull) {
                    resultAccu.add(DataInstance.mkDataInstanceFromMember(mi.getTarget(), methodNameOrNull));
                }
            }
            // the invocation's result temp var is not a read
            children.remove(mi.getIdentifierForResultOrNull());
            // A call on a temp identifier with no method name counts as reading the real variable
            // that the temp stands for, when one can be found.
            if (resolveTemporaryTargetsToRealIdentifiers && mi.getTarget() instanceof ArIdentifier target && null == mi.getMethodNameOrNull()) {
                ArIdentifier realIdentifier = ArUtils.resolveTemporaryVariableToIdentifierOrNull(target);
                if (ArType.isTempVarName(target.getName()) && realIdentifier == null) {
                    log.trace("Could not find real identifier of " + target + " nodeid = " + currentNode.getId());
                } else if (realIdentifier != null) {
                    resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(realIdentifier));
                }
            }
        }
        // Nested types are not entered, so reads inside inner classes or methods are not
        // attributed to this node.
        for (final ArNode child : children) {
            if (child instanceof ArIdentifier ident) {
                if (!alsoTempVars && ArType.isTempVarName(ident.getName())) {
                    continue;
                }
                resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(ident));
            } else if (child instanceof ArStringLiteral stringLiteral && !onlyIdentifiers) {
                resultAccu.add(DataInstance.mkDataInstanceFromStringLiteral(stringLiteral));
            } else if (!(child instanceof ArType)) {
                collectReadIdentifiersAndMemberNames(child, resultAccu, onlyIdentifiers, alsoTempVars, resolveTemporaryTargetsToRealIdentifiers);
            }
        }
    }

    @Override
    public String toCode() {
        return toCode(true, true);
    }

    @Override
    public String toCodeWithIds() {
        var printer = new ArPrinter(INDENT_STEP, true, true, true);
        return printer.print(this);
    }

    @Override
    public String toCode(final boolean shouldPrintSubtypes) {
        return toCode(shouldPrintSubtypes, true);
    }

    @Override
    public String toCode(final boolean shouldPrintSubtypes, final boolean shouldPrintImportPath) {
        var printer = new ArPrinter(INDENT_STEP, shouldPrintSubtypes, shouldPrintImportPath);
        return printer.print(this);
    }

    @Override
    public String toCodeContainingType() {
        var printer = new ArPrinter(INDENT_STEP, true);
        return printer.print(getContainingType());
    }

    @Override
    public String getFilepathOrNull() {
        for (ArNode runner = this; null != runner; runner = runner.getParent()) {
            if (runner instanceof ArFile arFile) {
                return arFile.getFilepath();
            }
            ArRange arRange = runner.getArRange();
            String candidate;
            if (null != arRange && null != arRange.getStart() &&
                null != (candidate = arRange.getStart().getFileNameOrDescriptionForLogInPointyBracketsOrNull())) {
                // A file name in pointy brackets is a description, not a path, so the search stops
                // with null instead of climbing further.
                if (candidate.startsWith("<")) {
                    return null;
                }
                return candidate;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return toCode();
    }

    @Override
    public List<ArType> getAncestors() {
        List<ArType> result = new ArrayList<>();
        var ancestor = getContainingType();
        while (ancestor != null) {
            result.add(ancestor);
            ancestor = ancestor.getContainingType();
        }
        return result;
    }

    @Override
    public ArNodeImpl getArNodeImpl() {
        return this;
    }


    @Override
    public boolean containsPosition(final int row, final int col) {
        // Inclusive at both ends and compared by line, then column; a node without both positions
        // contains nothing.
        return startPosition != null && endPosition != null &&
               (startPosition.getLine() < row ||
                (startPosition.getLine() == row && startPosition.getColumn() <= col)) &&
               (row < endPosition.getLine() ||
                (row == endPosition.getLine() && col <= endPosition.getColumn()));
    }

    @Override
    public boolean isStartPosition(final int row, final int col) {
        // Also requires the position to be before or at the end, which rejects nodes whose end
        // precedes their start.
        return startPosition != null && endPosition != null &&
                startPosition.getLine() == row && startPosition.getColumn() == col &&
                (row < endPosition.getLine() ||
                        (row == endPosition.getLine() && col <= endPosition.getColumn()));
    }

    @Override
    public boolean isStartPositionIgnoreEnding(final int row, final int col) {
        return startPosition != null &&
                startPosition.getLine() == row && startPosition.getColumn() == col;
    }
}
