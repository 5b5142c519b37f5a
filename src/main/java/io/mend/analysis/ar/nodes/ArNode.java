package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Interface for all nodes appearing in the AST.
 */
public interface ArNode extends ArBase {
    boolean __EXCEPTION_ON_MISUSE = false;

    <T, R> T accept(ArVisitor<T,R> visitor, R data);

    List<ArNode> getChildren();

    Set<String> getReadIdentifiersOrMemberNames(boolean onlyIdentifiers);

    Set<String> getDefinedVariables();

    /**
     * Accepts either an ArIdentifier or a String; any other type throws ClassCastException.
     */
    default String getVariableOrMemberName(final Object e) {
        if (e instanceof ArIdentifier identifier) {
            return identifier.getName();
        }
        return (String)e;
    }

    boolean isInstance(final Class<?>... classes);

    ArNode getStatementOrNull();

    void setArRange(final ArRange arRange);

    void setStartPosition(final ArPosition startPosition);

    void setEndPosition(final ArPosition endPosition);

    ArRange getArRange();

    @Override
    ArFile getArFileOrNull();

    List<ArNode> getDescendantsCopy();

    void preOrderDfsTraversal(final Consumer<ArNode> consumer);

    Set<ArIdentifier> getReferencedIdentifiers();

    Set<DataInstance> getReadDataInstances(boolean alsoTempVars);

    String toCode();

    String toCode(boolean shouldPrintSubtypes);

    String toCode(boolean shouldPrintSubtypes, boolean shouldPrintImportPath);

    String toCodeWithIds();

    String toCodeContainingType();

    String getFilepathOrNull();

    List<ArType> getAncestors();

    ArNode getParent();

    ArType getContainingType();

    ArClass getContainingClass();

    ArPosition getStartPosition();

    ArPosition getEndPosition();

    void setParent(final ArNode astParent);

    boolean containsPosition(final int row, final int col);

    boolean isStartPosition(final int row, final int col);

    boolean isStartPositionIgnoreEnding(final int row, final int col);

    void setLanguageSpecificData(String key, Serializable valueOrNull);

    Serializable getLanguageSpecificDataOrNull(final String key);

    Set<String> getLiveLanguageSpecificKeys();

    default ArNodeImpl getArNodeImpl() {
        // Only ArNodeImpl overrides this; other implementations throw when asked.
        throw new UnsupportedOperationException("Cannot getArNodeImpl: for class "+getClass().getSimpleName());
    }

    enum SuccessorType {UNCONDITIONAL, ON_TRUE, ON_FALSE, ON_EXCEPTION}

    default void setStartFullExpressionPosition(final ArPosition startPosition) {}
    default void setEndFullExpressionPosition(final ArPosition endPosition) {}

    default ArPosition getStartFullExpressionPosition() {
        return getStartPosition();
    }

    default ArPosition getEndFullExpressionPosition() {
        return getEndPosition();
    }

    /**
     * Default implementations have no cache and report an empty, non-null list.
     */
    default List<ArType> getCachedDirectlyContainedArTypesOrNull() {
        return java.util.List.of();
    }

    default void resetDirectlyContainedArTypesCache() {
    }

    //This must not return null. It must always return a list!
    default List<ArType> getDirectlyContainedArTypes() {
        return java.util.List.of();
    }

    //This must not return null. It must always return a list!
    default List<ArType> getDirectlyContainedArTypes(final String name) {
        return java.util.List.of();
    }

    /**
     * The default edge methods do nothing and report no neighbours, so nodes outside the
     * control-flow graph can ignore edges safely.
     */
    default void addToPredecessors(final ArNode arNode) {}
    default Set<ArNode> getPredecessors() {return Set.of();}
    default void addToPredecessors(final Collection<ArNode> arNodes) {}
    default void removeFromPredecessors(final ArNode node) {}
    default void clearPredecessors() {}
    default void setPredecessors(final Collection<ArNode> predecessors) {}

    default Set<ArNode> getSuccessors() {return Set.of();}
    default void addToSuccessors(final ArNode arNode) {}
    default void addToSuccessors(final Collection<ArNode> arNodes) {}
    default void removeFromSuccessors(final ArNode node) {}
    default void clearSuccessors() {}
    default void setSuccessors(final Collection<ArNode> successors) {}

    /**
     * Returns null when the node has no successor.
     */
    default ArNode getAnySuccessor(){return null;}
    default void connect(final ArNode target) {}
    default void connect(final ArNode target, final Set<SuccessorType> successorTypes) {}
    default Set<SuccessorType> getSuccessorTypes(final ArNode successor) {return Set.of();}
    default void disconnect(final ArNode target) {}

    default int getExecutionOrder() { return 0; }
    default void setExecutionOrder(int executionOrder) {}
    /**
     * The default gives an empty array, never null.
     */
    default int[] getSuccessorIds() {return new int[]{};}
}
