/*
 * Defines the base double-dispatch visitor for AR nodes, with result type T and per-call data R.
 * Each specific overload by default upcasts and delegates to visit(ArNode), which throws. A
 * subclass must therefore override every overload it needs, or the ArNode fallback. Two helpers
 * drive traversal: a breadth-first walk over control-flow successors and a depth-first walk over
 * the child tree. Both call accept(this, data) with the same data on each node reached and discard
 * the results.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportAllReceiver;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.graph.GraphIterations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class ArVisitor<T, R> {

  public T visit(ArEntryNode entryNode, R data) {
    return visit((ArNode)entryNode, data);
  }

  public T visit(ArFile file, R data) {
    return visit((ArNode)file, data);
  }

  public T visit(ArMethod method, R data) {
    return visit((ArNode)method, data);
  }

  public T visit(ArClass arClass, R data) {
    return visit((ArNode)arClass, data);
  }

  public T visit(ArAssignment assignment, R data) {
    return visit((ArNode)assignment, data);
  }

  /**
   * Chains to the ArAssignment overload rather than straight to ArNode, so a subclass that handles
   * plain assignments also receives copy assignments unless it overrides this.
   */
  public T visit(ArAssignmentCopyProperties assignment, R data) {
    return visit((ArAssignment)assignment, data);
  }

  public T visit(ArImport importNode, R data) {
    return visit((ArNode)importNode, data);
  }

  public T visit(ArMethodInvocation methodInvocation, R data) {
    return visit((ArNode)methodInvocation, data);
  }

  public T visit(ArSyntheticInvocation classInitializer, R data) {
    return visit((ArNode)classInitializer, data);
  }

  public T visit(ArIdentifier identifier, R data) {
    return visit((ArNode)identifier, data);
  }

  public T visit(ArLiteral<?> literal, R data) {
    return visit((ArNode)literal, data);
  }

  public T visit(ArReturn returnNode, R data) {
    return visit((ArNode)returnNode, data);
  }

  public T visit(ArMemberExpression memberExpression, R data) {
    return visit((ArNode)memberExpression, data);
  }

  public T visit(ArImportAll importAll, R data) {
    return visit((ArNode)importAll, data);
  }

  public T visit(ArImportAllReceiver importAllReceiver, R data) {
    return visit((ArNode)importAllReceiver, data);
  }

  public T visit(ArUnpackArgument unpackArgument, R data) {
    return visit((ArNode)unpackArgument, data);
  }

  /**
   * Every default overload ends here, so visiting a node type the subclass does not handle throws
   * UnsupportedOperationException.
   */
  public T visit(ArNode node, R data) {
    throw new UnsupportedOperationException();
  }

  public T visit(ArTest node, R data) {
    return visit((ArNode)node, data);
  }

  public T visit(ArJoin joinNode, R data) {
    return visit((ArNode)joinNode, data);
  }

  public T visit(ArEmptyType node, R data) {
    return visit((ArNode)node, data);
  }

  public T visit(ArInvocation node, R data) {
    return visit((ArNode)node, data);
  }

  public T visit(ArObjectInitializer objectInitializer, R data) {
    return visit((ArNode) objectInitializer, data);
  }

  public T visit(ArExitNode exitNode, R data) {
    return visit((ArNode) exitNode, data);
  }

  public T visit(ArExternalType externalType, R data) {
    return visit((ArNode) externalType, data);
  }

  public T visit(ArNoop noop, R data) {
    return visit((ArNode) noop, data);
  }

  public T visit(ArImportIntoState node, R data) {
    return visit((ArNode)node, data);
  }

  /**
   * BFS through the control flow of the statements.
   */
  public void bfsVisitAllStatements(ArType type, R data) {
    // Starts at the type's entry node, so only statements reachable through successor edges from
    // it are visited.
    bfsVisitFrom(type.getEntryNode(), data);
  }

  /**
   * The sorted() call requires ArNode elements to be Comparable, or the stream throws
   * ClassCastException. Each node is visited through the new-node callback registered on the
   * traversal.
   */
  public void bfsVisitFrom(ArNode startNode, R data) {
    GraphIterations.bfs(
            // follow successors - consider them always in the same order regardless of their hash codes
            (ArNode n) -> n.getSuccessors().stream().sorted().toList()
    ).setOnNewNode(
                    arNode -> arNode.accept(this, data)
            )
            .iterate(startNode);
  }

  /**
   * DFS through the child nodes, visiting each node once.
   */
  public void dfsVisitAllArNodes(ArNode node, R data) {
    // An explicit stack (the list's tail) replaces recursion, so deep trees do not grow the call
    // stack.
    final ArrayList<ArNode> work = new ArrayList<>();
    work.add(node);
    HashSet<Integer> seen = new HashSet<>();

    while(!work.isEmpty()) {
      ArNode cur = work.remove(work.size() - 1);
      // Null children are skipped. Deduplication is by id, so a node reached through several
      // parents is visited once, and nodes sharing an id are treated as one.
      if (null == cur || !seen.add(cur.getId())) {
        continue;
      }

      // Pre-order: a node is visited before any of its children.
      cur.accept(this, data);

      List<ArNode> children = cur.getChildren();
      // Children are pushed last-to-first so the first child is popped first. For children [a, b,
      // c], the pushes are c, b, a, and a is visited next.
      for(int i = children.size() - 1; 0 <= i; i--) {
        work.add(children.get(i));
      }
    }
  }
}
