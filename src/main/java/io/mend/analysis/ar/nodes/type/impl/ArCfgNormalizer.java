/*
 * Rewrites a control-flow node into a linked chain of simpler statements. Nested expressions such
 * as object initializers, invocation targets and arguments, member-expression objects and return
 * values are pulled out into assignments to temporary variables, and those assignments are spliced
 * in before the statement that uses them. normalizeAndGetFirst detaches the node, runs this
 * visitor over it, finds the head of the resulting chain with getFirst and then reattaches the old
 * neighbours. The visit methods receive as second argument the pivot statement before which
 * extracted code goes, and return the node that replaces the visited expression, often a fresh
 * temporary identifier. insertStmtSequenceBeforePivot does every splice, and temporary names come
 * from the shared arType.
 */
package io.mend.analysis.ar.nodes.type.impl;

import com.google.common.collect.Sets;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentCopyPropertiesImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMemberExpressionImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

//transforms cfg nodes into three-address-like statements: nested expressions are pulled out into
//assignments to temporary variables, which are inserted before the statement that uses them.
//the normalized statements of a node form a linked list of predecessors/successors.

@Slf4j
class ArCfgNormalizer extends ArVisitor<ArNode, ArNode> {
    /**
     * Name given to the empty type built for an object initializer whose values are all non-None
     * literals, as decided by isLiteralsDto.
     */
    private static final String WS_EMPTY_TYPE_DTO = "__wsEmptyTypeDto";
    private final ArType arType;
    /**
     * Read once from the type's language; it selects which invocation normalization runs and also
     * changes how prependTempAssignmentAndReturnCopyOfLhs handles invocation right-hand sides.
     */
    private final boolean useNewStyleMethodInvocationNormalization;

    public ArCfgNormalizer(final ArType arType) {
        this.arType = arType;
        useNewStyleMethodInvocationNormalization = arType.getLanguage().useNewStyleMethodInvocationNormalization();
    }

    /**
     * Normalizes the statement(s) belonging to the given {@code node} and connects them to the successors of {@code node}.
     * Predecessors of {@code node} are connected to the first normalized statement of {@code node}, which is returned.
     */
    public ArNode normalizeAndGetFirst(final ArNode node) {
        // Links are cleared before visiting so that getFirst and getLast, which walk these links,
        // stop at the statements produced for this node instead of running into the surrounding
        // graph.
        Collection<ArNode> predecessors = node.getPredecessors();
        node.setPredecessors(List.of());

        Collection<ArNode> successors = node.getSuccessors();
        node.setSuccessors(List.of());

        // The null pivot means nothing is inserted before the node at top level; sub-expressions
        // are visited with the node itself as pivot, so their temporaries end up chained before
        // it.
        node.accept(this, null);

        // Walking back from the node reaches the first extracted temporary, or the node itself if
        // nothing was extracted.
        final ArNode first = getFirst(node);

        //connect predecessors of node to first
        first.setPredecessors(predecessors);
        // Each predecessor keeps the successor types it had toward the node, so a conditional edge
        // to the node stays conditional when it is redirected to the head of the chain.
        predecessors.forEach(p -> {
            final Set<ArNode.SuccessorType> types = p.getSuccessorTypes(node);
            p.removeFromSuccessors(node);
            p.addToSuccessors(first);
            p.connect(first, types);
        });

        //last gets node's successors
        node.setSuccessors(successors);

        return first;
    }

    /**
     * Walks predecessor links back to the head of a chain and returns a node with no predecessors,
     * or the start node itself if it has none. On a fork it logs an error and continues through
     * the smallest predecessor; on a repeated id it logs an error and stops at the repeated node
     * instead of looping.
     */
    private ArNode getFirst(final ArNode node) {
        ArNode cur = node;

        final HashSet<Integer> seen = new HashSet<>();
        while (!cur.getPredecessors()
                   .isEmpty()) {
            final Collection<ArNode> preds = cur.getPredecessors();

            if (preds.size() != 1) {
                log.error("Normalized cfg nodes should be a linked-list, but {} has {} predecessors",
                          cur.toCodeWithIds(),
                          preds.size(),
                          new Exception());

                // Sorting by the nodes' natural order makes the chosen predecessor deterministic
                // for a given set of predecessors.
                cur = preds.stream()
                           .sorted()
                           .findFirst()
                           .get();
            } else {
                cur = preds.iterator()
                           .next();
            }

            // The start node is not put in the set first, so a loop back to it is only detected
            // when it comes round a second time.
            if (!seen.add(cur.getId())) {
                log.error("Normalized cfg nodes should be a linked-list, but {} is in a loop",
                          cur.toCodeWithIds(),
                          new Exception());
                break;
            }
        }

        return cur;
    }

    /**
     * Walks successor links forward to the tail of a chain; unlike getFirst it throws
     * IllegalStateException on a fork or a loop instead of logging and carrying on.
     */
    private ArNode getLast(final ArNode node) {
        ArNode cur = node;

        final Set<ArNode> visited = Sets.newHashSet(cur);
        while (!cur.getSuccessors()
                   .isEmpty()) {
            final Collection<ArNode> succs = cur.getSuccessors();
            if (succs.size() != 1) {
                throw new IllegalStateException("normalized cfg nodes should form a linked-list");
            }
            cur = succs.iterator()
                       .next();

            if (visited.contains(cur)) {
                throw new IllegalStateException("Loop detected. Normalized cfg nodes should form a linked-list ");
            }

            visited.add(cur);
        }

        return cur;
    }

    /**
     * Fallback for node kinds without a specific overload: the node is returned unchanged and
     * nothing is inserted.
     */
    @Override
    public ArNode visit(final ArNode node, final ArNode next) {
        return node;
    }

    @Override
    public ArNode visit(final ArObjectInitializer objectInitializer, final ArNode next) {
        // An initializer with no properties, no copy targets and no declarations produces no
        // statements. An empty type value is returned in its place.
        if (objectInitializer.getProperties()
                             .isEmpty() && objectInitializer.getCopyPropertiesTargets()
                                                            .isEmpty() && objectInitializer.getDeclarations()
                                                                                           .isEmpty()) {
            return new ArEmptyTypeImpl(objectInitializer.getArRange());
        }

        // Unlike the single-use names taken in prependTempAssignmentAndReturnCopyOfLhs, this
        // temporary comes from getNewTmpVarName because several statements write to it.
        final String newTmpVarName = arType.getNewTmpVarName();
        final ArIdentifier tmpVarId = new ArIdentifierImpl(newTmpVarName,
                                                           objectInitializer.getArRange());

        final ArType objectInitializerType = new ArEmptyTypeImpl(tmpVarId.getArRange());

        if (isLiteralsDto(objectInitializer)) {
            objectInitializerType.setName(WS_EMPTY_TYPE_DTO);
        }

        addObjectInitializerDeclarations(objectInitializer, objectInitializerType);

        // The chain begins with tmp = <empty type>; parenting it to the containing type makes
        // isStatement treat it as a statement.
        ArNode lastStatement = createInitialAssignment(tmpVarId, objectInitializer.getContainingType(), objectInitializerType);

        // Each block appends after lastStatement, so the order is: initial assignment,
        // copy-properties statements, property assignments, then the pivot. For example, with one
        // copy target a and a property x whose value is a call, the result is tmp = empty; a
        // copied into tmp; the call's temporaries; tmp.x = ...; pivot.
        if (!objectInitializer.getCopyPropertiesTargets()
                              .isEmpty()) {
            final ArNode copyPropertiesRoot = transformCopyProperties(objectInitializer, tmpVarId);

            insertStmtSequenceBeforePivot(lastStatement, copyPropertiesRoot);
            lastStatement = getLast(copyPropertiesRoot);
        }

        if (!objectInitializer.getProperties()
                              .isEmpty()) {
            final ArNode propertyAssignmentsRoot = transformToAssignments(objectInitializer, tmpVarId);

            insertStmtSequenceBeforePivot(lastStatement, propertyAssignmentsRoot);
            lastStatement = getLast(propertyAssignmentsRoot);
        }

        //insert sequence before pivot
        insertStmtSequenceBeforePivot(lastStatement, next);

        //the final tmpVar is returned instead
        return tmpVarId;
    }

    /**
     * True only when there are no copy targets, declarations or dynamic properties and every
     * property value is a literal other than the None literal.
     */
    private boolean isLiteralsDto(final ArObjectInitializer objectInitializer) {
        return objectInitializer.getCopyPropertiesTargets()
                                .isEmpty() && objectInitializer.getDeclarations()
                                                               .isEmpty() && objectInitializer.getDynamicProperties()
                                                                                              .isEmpty() &&
               objectInitializer.getProperties()
                                .values()
                                .stream()
                                .allMatch(value -> value instanceof ArLiteral && !(value instanceof ArNoneLiteral));
    }

    /**
     * Builds one copy-properties statement per target, visiting each target with its statement as
     * pivot so the target's temporaries precede it. It then chains the statements in target order
     * and returns the head of the whole sequence.
     */
    private ArNode transformCopyProperties(final ArObjectInitializer objectInitializer,
                                           final ArIdentifier tmpVarId) {
        final List<ArAssignmentCopyProperties> copyPropertiesAssignments = new ArrayList<>();

        for (final ArNode target : objectInitializer.getCopyPropertiesTargets()) {
            // The right-hand side starts as null and is set after the target is visited, because
            // the statement must already exist to serve as the pivot.
            final ArAssignmentCopyProperties copyPropertiesAssignment = new ArAssignmentCopyPropertiesImpl(new ArIdentifierImpl(tmpVarId.getName(),
                                                                                                                                target.getArRange()),
                                                                                                           null);
            final ArNode valueAfterNormalization = target.accept(this, copyPropertiesAssignment);

            copyPropertiesAssignment.setRhs(valueAfterNormalization);

            copyPropertiesAssignments.add(copyPropertiesAssignment);
        }

        for (int i = 0; i < copyPropertiesAssignments.size() - 1; i++) {
            // Linking to the head of the next statement's chain, not to the statement itself,
            // keeps that statement's own temporaries in front of it.
            insertStmtSequenceBeforePivot(copyPropertiesAssignments.get(i), getFirst(copyPropertiesAssignments.get(i + 1)));
        }

        // Requires at least one target; get(0) would throw otherwise, and the only caller checks
        // for that first.
        return getFirst(copyPropertiesAssignments.get(0));
    }

    public void addObjectInitializerDeclarations(final ArObjectInitializer objectInitializer, final ArType objectInitializerType) {
        for (final ArType type : objectInitializer.getDeclarations()) {
            objectInitializerType.addDeclaration(type);
        }
    }

    /**
     * Produces one tmp.key = value assignment per property, each preceded by the temporaries its
     * value needed, all chained together; it returns the head of that chain and requires a
     * non-empty map.
     */
    private ArNode transformToAssignments(final ArObjectInitializer objectLiteral, final ArIdentifier tmpVarId) {
        final Map<ArIdentifier, ArNode> objProperties = objectLiteral.getProperties();
        final List<ArAssignment> propAssignments = new ArrayList<>();
        // Keys are sorted so the statement order does not depend on the map's iteration order.
        for (final ArIdentifier objectLiteralKey : objProperties.keySet()
                                                                .stream()
                                                                .sorted()
                                                                .toList()) {
            final ArMemberExpression lhs = new ArMemberExpressionImpl(tmpVarId,
                                                                      objectLiteralKey.getName(),
                                                                      objectLiteralKey.getArRange());
            final ArAssignment propAssignment = new ArAssignmentImpl(lhs,
                                                                     null);
            final ArNode objectLiteralValue = objProperties.get(objectLiteralKey);
            final ArNode valueAfterNormalization = objectLiteralValue.accept(this, propAssignment);

            propAssignment.setRhs(valueAfterNormalization);
            // The range runs from the key's start to the end of the normalized value; it is set
            // before a member-expression value is swapped for a temporary, so it still covers that
            // expression.
            propAssignment.setArRange(ArRange.of(propAssignment.getLhs()
                                                               .getArRange()
                                                               .getStart(),
                                                 propAssignment.getRhs()
                                                               .getArRange()
                                                               .getEnd()));

            // A member-expression value is split off as tmpN = obj.m, so the property assignment
            // becomes tmp.key = tmpN.
            if (valueAfterNormalization instanceof ArMemberExpression) {
                final ArIdentifier tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(valueAfterNormalization, propAssignment);
                propAssignment.setRhs(tmpIdentifier);
            }

            propAssignments.add(propAssignment);
        }

        //also establish linked-list connections (not branches, therefore just use successors and predecessors instead of this impl's connect method)
        for (int i = 0; i < propAssignments.size() - 1; i++) {
            // Same chaining as for copy-properties: each assignment links to the head of the next
            // one's chain.
            insertStmtSequenceBeforePivot(propAssignments.get(i), getFirst(propAssignments.get(i + 1)));
        }

        return getFirst(propAssignments.get(0));
    }

    /**
     * The empty type is the right-hand side, and the initializer's containing type becomes the
     * parent that marks the assignment as a statement.
     */
    private ArAssignment createInitialAssignment(final ArIdentifier tmpVarId, final ArType containingType, final ArType objectInitializerType) {
        final ArAssignment assignment = new ArAssignmentImpl(tmpVarId, objectInitializerType, tmpVarId.getArRange());
        assignment.setParent(containingType);
        return assignment;
    }

    @Override
    public ArNode visit(final ArImportAll importAllNode, final ArNode next) {
        // An import that is part of a larger expression is itself spliced in before the pivot; an
        // import that is already a statement stays where it is.
        if (!isStatement(importAllNode)) {
            insertStmtSequenceBeforePivot(importAllNode, next);
        }

        return importAllNode;
    }

    @Override
    public ArNode visit(final ArImport importNode, final ArNode next) {
        // Same rule as for import-all nodes: only non-statement imports are moved in front of the
        // pivot.
        if (!isStatement(importNode)) {
            insertStmtSequenceBeforePivot(importNode, next);
        }

        return importNode;
    }

    @Override
    public ArNode visit(final ArMethodInvocation methodInvocation, final ArNode pivotBeforeWhichToInsertNormalizationCode) {
        if (useNewStyleMethodInvocationNormalization) {
            return normalizeMethodInvocationNewStyle(methodInvocation, pivotBeforeWhichToInsertNormalizationCode);
        } else {
            return normalizeMethodInvocationOldStyle(methodInvocation, pivotBeforeWhichToInsertNormalizationCode);
        }
    }

    /**
     * Normalizes target and arguments with the invocation's pivot, then inserts the invocation
     * itself before that pivot when it is not a statement, and returns the invocation as the
     * expression.
     */
    private ArNode normalizeMethodInvocationOldStyle(final ArMethodInvocation methodInvocation, ArNode next) {
        // A statement invocation becomes its own pivot, so temporaries from its target and
        // arguments go directly before it and it is not inserted again at the end.
        if (isStatement(methodInvocation)) {
            next = methodInvocation;
        }

        // The target is normalized before the arguments, so the target's temporaries come first in
        // the chain.
        final ArNode targetNode = methodInvocation.getTarget()
                                                  .accept(this, next);

        String methodNameOrNull = methodInvocation.getMethodNameOrNull();

        if (targetNode instanceof ArIdentifier) {
            methodInvocation.setTargetAndMethodNameOrNull((ArIdentifier) targetNode, methodNameOrNull);
        } else if (targetNode instanceof ArMemberExpression) {
            //without a method name, the member expression's object becomes the target and its member the method name
            final ArIdentifier tmpIdentifier;
            final ArMemberExpression me = (ArMemberExpression) targetNode;

            // For example, target a.b with no method name becomes target a and method b; the cast
            // relies on visit(ArMemberExpression) having replaced any non-identifier object with a
            // temporary.
            if (null == methodNameOrNull) {
                tmpIdentifier = (ArIdentifier) me.getObject();
                methodNameOrNull = me.getMember();
            } else {
                // With a method name already present, the whole member expression is stored in a
                // temporary placed before the invocation.
                tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation);
            }

            methodInvocation.setTargetAndMethodNameOrNull(tmpIdentifier, methodNameOrNull);
        } else {
            // Any other target kind is stored in a temporary before the invocation so the target
            // is always an identifier.
            methodInvocation.setTargetAndMethodNameOrNull(prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation),
                                                          methodNameOrNull);
        }

        visitArguments(methodInvocation.getArguments(), methodInvocation.getNormalizeLiteralArguments(), methodInvocation);

        // A statement invocation is already in the chain; only an embedded one has to be placed
        // before the pivot.
        if (next != methodInvocation) {
            insertStmtSequenceBeforePivot(methodInvocation, next);
        }

        return methodInvocation;
    }

    /**
     * An embedded invocation is first spliced in before the pivot as its own statement, storing
     * its result in a temporary, and a copy of that identifier is returned. Target and arguments
     * are then normalized with the invocation as pivot, so their temporaries sit directly before
     * it.
     */
    private ArNode normalizeMethodInvocationNewStyle(final ArMethodInvocation methodInvocation,
                                                     final ArNode pivotBeforeWhichToInsertNormalizationCode) {
        ArNode result = null;

        if (isStatement(methodInvocation)) {
            result = methodInvocation;
        } else {
            result = prependTempAssignmentAndReturnCopyOfLhs(methodInvocation, pivotBeforeWhichToInsertNormalizationCode);
        }

        final ArNode targetNode = methodInvocation.getTarget()
                                                  .accept(this, methodInvocation);

        String methodNameOrNull = methodInvocation.getMethodNameOrNull();

        if (targetNode instanceof ArIdentifier) {
            methodInvocation.setTargetAndMethodNameOrNull((ArIdentifier) targetNode, methodNameOrNull);
        } else if (targetNode instanceof ArMemberExpression) {
            //without a method name, the member expression's object becomes the target and its member the method name
            final ArIdentifier tmpIdentifier;
            final ArMemberExpression me = (ArMemberExpression) targetNode;

            if (null == methodNameOrNull) {
                tmpIdentifier = (ArIdentifier) me.getObject();
                methodNameOrNull = me.getMember();
            } else {
                tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation);
            }

            methodInvocation.setTargetAndMethodNameOrNull(tmpIdentifier, methodNameOrNull);
        } else {
            methodInvocation.setTargetAndMethodNameOrNull(prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation),
                                                          methodNameOrNull);
        }

        visitArguments(methodInvocation.getArguments(), methodInvocation.getNormalizeLiteralArguments(), methodInvocation);

        return result;
    }

    /**
     * A node is a statement iff its parent node is a {@link ArType} instance because statements are children of scoped entities
     */
    private static boolean isStatement(final ArNode cfgNode) {
        return cfgNode.getParent() instanceof ArType;
    }

    /**
     * Normalizes every argument with the invocation as pivot and replaces it in place. Null stays
     * null, while identifiers and unpack arguments are kept as they are, and literals are kept
     * only when literal normalization is off. Everything else moves to a temporary; for example,
     * f(g(x), 1, y) without literal normalization gives tmp = g(x) before f, then f(tmp, 1, y).
     */
    private void visitArguments(final List<ArNode> arguments, final boolean normalizeLiteralArguments, final ArNode next) {
        for (int i = 0; i < arguments.size(); i++) {
            final ArNode arg = arguments.get(i);
            ArNode argument;

            if (null == arg) {
                argument = null;
            } else {
                argument = arg.accept(this, next);

                if ((normalizeLiteralArguments || !isLiteral(argument)) &&
                    !isIdentifier(argument) &&
                    !(argument instanceof ArUnpackArgument)) {
                    argument = prependTempAssignmentAndReturnCopyOfLhs(argument, next);
                }
            }

            // The arguments list is changed through set, so the invocation must hand out a mutable
            // list.
            arguments.set(i, argument);
        }
    }

    private static boolean isLiteral(final ArNode arNode) {
        return arNode instanceof ArLiteral;
    }

    /**
     * Stores rhs in a new temporary, splices the defining statement before successorForNewStmt,
     * and returns a separate identifier node with the same name, range and positions for the use
     * site.
     */
    private ArIdentifier prependTempAssignmentAndReturnCopyOfLhs(final ArNode rhs, final ArNode successorForNewStmt) {
        String tmpVarName;

        // Imports get names from the import series, everything else a single-use name.
        if (rhs instanceof ArImport) {
            tmpVarName = arType.getNewImportTmpVarName();
        } else {
            tmpVarName = arType.getNewSingleUseTmpVarName();
        }

        //create an identifier for the tmp var the content of the rhs is assigned to
        final ArIdentifier tempIdentifier = createNewIdentifier(tmpVarName, rhs);

        // In new style an invocation becomes its own statement that records the temporary as its
        // result; clearing its links first makes getFirst treat it as a one-node sequence when it
        // is spliced.
        if (useNewStyleMethodInvocationNormalization && rhs instanceof ArMethodInvocationImpl) {
            final ArMethodInvocationImpl mi = (ArMethodInvocationImpl) rhs;
            mi.setIdentifierForResult(tempIdentifier);
            mi.setPredecessors(List.of());
            mi.setSuccessors(List.of());
            insertStmtSequenceBeforePivot(mi, successorForNewStmt);
        } else {
            //assign the rhs to the tmp var in a new statement
            final ArAssignment assignment = new ArAssignmentImpl(tempIdentifier, rhs, rhs.getArRange());
            // The new assignment takes rhs's parent, so it is a statement exactly when rhs was.
            assignment.setParent(rhs.getParent());
            insertStmtSequenceBeforePivot(assignment, successorForNewStmt);
        }

        // A fresh node is returned so the definition and the use of the temporary are distinct
        // objects in the graph.
        return new ArIdentifierImpl(tempIdentifier.getName(),
                                    tempIdentifier.getArRange(),
                                    tempIdentifier.getStartFullExpressionPosition(),
                                    tempIdentifier.getEndFullExpressionPosition());
    }

    /**
     * Copies the range, both full-expression positions and the parent of fromNode onto a new
     * identifier with the given name.
     */
    @SuppressWarnings("java:S6541")
    public static ArIdentifier createNewIdentifier(final String varName, final ArNode fromNode) {
        final ArIdentifier identifier = new ArIdentifierImpl(varName, fromNode.getArRange());
        identifier.setStartFullExpressionPosition(fromNode.getStartFullExpressionPosition());
        identifier.setEndFullExpressionPosition(fromNode.getEndFullExpressionPosition());
        identifier.setParent(fromNode.getParent());
        return identifier;
    }

    @Override
    public ArNode visit(final ArAssignment assignment, final ArNode next) {
        // The left side is normalized before the right side, both with the assignment as pivot, so
        // left-side temporaries come first.
        assignment.setLhs(assignment.getLhs()
                                    .accept(this, assignment));
        assignment.setRhs(assignment.getRhs()
                                    .accept(this, assignment));

        //if the rhs is a method invocation, the lhs is an identifier and the name of the lhs identifier occurs in the call of the rhs (i.e. as an argument or as the target identifier), then the rhs is prepended with an assignment to a tmp variable and replaced with this tmp variable
        //otherwise, we'll have a loop:     while ((code = code.getParent()) != null)
        //in the cfg: loop-node --> code = code.getParent() --> code.getParent() --> loop-node
        if (assignment.getLhs() instanceof final ArIdentifier lhsIdent
            && assignment.getRhs() instanceof final ArMethodInvocation mi) {
            final String lhsIdentName = lhsIdent.getName();

            // Only identifier arguments and an identifier target are checked, and any equal name
            // triggers the split.
            final boolean lhsIdentNameOccursAsParam = mi.getArguments()
                                                        .stream()
                                                        .anyMatch(arg -> (arg instanceof final ArIdentifier argIdent) &&
                                                                         argIdent.getName()
                                                                                 .equals(lhsIdentName)) ||
                                                      (mi.getTarget() instanceof final ArIdentifier tgtIdent && tgtIdent.getName()
                                                                                                                        .equals(lhsIdentName));

            if (lhsIdentNameOccursAsParam) {
                final ArIdentifier tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(assignment.getRhs(),
                                                                                            assignment);
                assignment.setRhs(tmpIdentifier);
            }
        }

        return assignment;
    }

    private boolean isIdentifier(final ArNode n) {
        return n instanceof ArIdentifier;
    }

    @Override
    public ArNode visit(final ArReturn returnNode, final ArNode next) {
        // The expression is normalized with the return as pivot, so its temporaries are placed
        // before the return.
        final ArNode returnExpression = returnNode.getExpression()
                                                  .accept(this, returnNode);

        returnNode.setExpression(returnExpression);

        if (!isIdentifier(returnExpression)) {
            //if the expr is not an identifier, then an assignment from returnValue to a temp identifier must be inserted BEFORE this node...
            final ArIdentifier tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(returnExpression, returnNode);
            returnNode.setExpression(tmpIdentifier);
        }

        return returnNode;
    }

    @Override
    public ArNode visit(final ArMemberExpression memberExpression, final ArNode next) {
        final ArNode obj = memberExpression.getObject();
        // An identifier object is already in simple form, so nothing is extracted.
        if (isIdentifier(obj)) {
            return memberExpression;
        }

        // For a nested object such as a call, the object is normalized and then stored in a
        // single-use temporary before the pivot, and the member expression then reads from that
        // temporary.
        final ArNode simplifiedObj = obj.accept(this, next);
        final ArIdentifier tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(simplifiedObj, next);
        memberExpression.setObject(tmpIdentifier);

        return memberExpression;
    }

    @Override
    public ArNode visit(final ArUnpackArgument unpackArgument, final ArNode next) {
        // Only the inner expression is normalized; visitArguments deliberately does not wrap
        // unpack arguments in a temporary.
        final ArNode simplifiedExpr = unpackArgument.getExpression()
                                                    .accept(this, next);
        unpackArgument.setExpression(simplifiedExpr);

        return unpackArgument;
    }

    /**
     * Splices the whole chain ending at the given statement between the pivot and its current
     * predecessors: p -> pivot becomes p -> first -> ... -> last -> pivot.
     */
    private void insertStmtSequenceBeforePivot(
                    final ArNode lastStmtOfNormalizedStmtSequence,
                    final ArNode pivotStmtBeforeWhichToInsertTheNormalizedStmtSequenceOrNull) {
        // Without a pivot the sequence is left unlinked; normalizeAndGetFirst relies on this for
        // its top-level visit.
        if (pivotStmtBeforeWhichToInsertTheNormalizedStmtSequenceOrNull == null) {
            return;
        }

        if (!lastStmtOfNormalizedStmtSequence.getSuccessors()
                                             .isEmpty()) {
            log.warn("current successor of node {} will be overridden.",
                     lastStmtOfNormalizedStmtSequence.toCodeWithIds(),
                     new Exception());
        }

        // The head is found by walking back from the last statement, so the whole sequence moves
        // as a unit.
        final ArNode firstStmtOfNormalizedStmtSequence = getFirst(lastStmtOfNormalizedStmtSequence);

        final Collection<ArNode> pivotOldPredecessors = pivotStmtBeforeWhichToInsertTheNormalizedStmtSequenceOrNull.getPredecessors();
        firstStmtOfNormalizedStmtSequence.setPredecessors(pivotOldPredecessors);
        // Each old predecessor ends up with the head as its only successor, which replaces any
        // other successors it had.
        pivotOldPredecessors.forEach(p -> p.setSuccessors(Collections.singleton(firstStmtOfNormalizedStmtSequence)));

        lastStmtOfNormalizedStmtSequence.setSuccessors(Collections.singleton(pivotStmtBeforeWhichToInsertTheNormalizedStmtSequenceOrNull));
        // After the splice the pivot's only predecessor is the last inserted statement.
        pivotStmtBeforeWhichToInsertTheNormalizedStmtSequenceOrNull.setPredecessors(List.of(lastStmtOfNormalizedStmtSequence));
    }

    @Override
    public ArNode visit(final ArImportIntoState node, final ArNode next) {
        // The imported expression is normalized with this node as pivot, so its temporaries
        // precede the import.
        node.setBeingImported(node.getBeingImported()
                                  .accept(this, node));

        return node;
    }
}
