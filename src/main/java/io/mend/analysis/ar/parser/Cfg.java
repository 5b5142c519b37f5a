package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;
import io.mend.core.graph.GraphIterations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A control flow graph with an entry point and a set of exits.
 * <br/>
 * <br/>
 * There are three types of Cfgs:
 * <ol>
 *     <li>
 *         Cfgs with trivial nodes, which do nothing but are inserted just so that the closing point
 *         does not have more than one parent. This type of Cfgs always have just ONE exit, which is
 *         the entry-and-exit.
 *     </li>
 *     <li>
 *         Cfgs for non-trivial statements which do not "throw" exceptions, and hence have
 *         just ONE exit, but their entry is an actual statement rather than a noop.
 *     </li>
 *     <li>
 *         Cfgs for non-trivial statements that may "throw" exceptions (or do early return),
 *         and hence have multiple exits. Furthermore, their entry is necessarily a statement rather
 *         than a trivial node, since trivial nodes are not used for if-else statements or return statements.
 *     </li>
 * </ol>
 */
public class Cfg {
    /**
     * Execution order is a 1-based position assigned on first insertion; an entry that is also an
     * exit keeps its first number, so a trivial Cfg has size 1.
     */
    private final ArNode entry;
    private final Set<ArNode> exits;
    private final Map<ArNode,Integer> nodeToExecutionOrder = new HashMap<>();

    private Cfg(ArNode entry, Set<ArNode> exits) {
        this.entry = entry;
        this.exits = exits;
        // putIfAbsent plus size()+1 numbers nodes 1, 2, 3 in insertion order without ever
        // renumbering a node already present.
        nodeToExecutionOrder.putIfAbsent(entry, nodeToExecutionOrder.size()+1);
        exits.forEach(exit -> nodeToExecutionOrder.putIfAbsent(exit, nodeToExecutionOrder.size()+1));
    }

    public Set<ArNode> getArNodes() {
        return nodeToExecutionOrder.keySet();
    }

    public ArNode getEntry() {
        return entry;
    }

    public Set<ArNode> getLiveExits() {
        return exits;
    }

    public int getSize() {
        return nodeToExecutionOrder.size();
    }

    /**
     * Only the exit set changes; the nodes and their execution order numbers are left as they are.
     */
    public void replaceExitsBy(ArNode newExit) {
        exits.clear();
        exits.add(newExit);
    }

    public void replaceExitsBy(Collection<ArNode> newExits) {
        exits.clear();
        exits.addAll(newExits);
    }

    /**
     * Creates a CFG with a single trivial node which has a single exit.
     */
    public static Cfg mk() {
        var result = mkNotFallingThrough();
        result.exits.add(result.entry);
        return result;
    }

    /**
     * Creates a CFG with a single non-trivial node which has a single exit.
     */
    public static Cfg mk(ArNode arStmtNode) {
        var result = mkNotFallingThrough(arStmtNode);
        result.exits.add(arStmtNode);
        return result;
    }

    /**
     * Creates a CFG with a single trivial node with no exits.
     * NOTE: The user of this Cfg must (!!) remember to add the node into the exits in case the statement represented by
     * this Cfg's entry does not necessarily throw or return; otherwise the code to follow this will not be reachable.
     */
    public static Cfg mkNotFallingThrough() {
        return mkNotFallingThrough(new ArNoopImpl());
    }

    /**
     * Creates a CFG with a single non-trivial node with no exits.
     * NOTE: The user of this Cfg must (!!) remember to add the node into the exits in case the statement represented by
     * this Cfg's entry does not necessarily throw or return; otherwise the code to follow this will not be reachable.
     */
    public static Cfg mkNotFallingThrough(ArNode arNode) {
        return new Cfg(arNode, new HashSet<>());
    }

    /**
     * Creates a CFG with a single trivial node and exits equal to the parameter.
     */
    public static Cfg mk(Collection<ArNode> nodes) {
        // The fresh noop entry fans out to every given node, so each of them is both a successor
        // of the entry and an exit.
        var result = mkNotFallingThrough();
        result.exits.addAll(nodes);

        for (var n : nodes) {
            result.entry.connect(n);
        }
        return result;
    }

    public void fillInFwdReachableNodes(Collection<ArNode> accu) {
        accu.clear();
        var seen = new HashSet<ArNode>();
        var work = new ArrayList<ArNode>(Set.of(entry));

        while (!work.isEmpty()) {
            // Popping from the end makes this a depth-first walk; the seen set stops cycles from
            // looping forever.
            var cur = work.remove(work.size() - 1);
            var curIsNewlyDiscovered = seen.add(cur);
            if (curIsNewlyDiscovered) {
                accu.add(cur);
                work.addAll(cur.getSuccessors());
            }
        }
    }

    /**
     * Appends a non-trivial statement to this CFG. It essentially connects all
     * exits in this CFG to the non-trivial node, which then becomes the only
     * exit of this Cfg.
     */
    public void add(ArNode statement) {
        add(mk(statement));
    }

    /**
     * Appends the other Cfg to this one. It essentially connects all exits in this CFG to the entry in
     * the other CFG. The exits of this Cfg become the exits of the other Cfg.
     */
    public void add(Cfg other) {
        // Exits must be replaced only after connectTo has linked the old exits to the other entry,
        // otherwise the link would start from the other Cfg's own exits.
        connectTo(other);
        exits.clear();
        exits.addAll(other.exits);
    }

    /**
     * Unlike add, this leaves this Cfg's exits unchanged, so a caller can connect the same exits
     * to several Cfgs.
     */
    public void connectTo(Cfg other){
        // make sure offset remains unique
        var thisOriginalSize = getSize();

        // concatenate the nodeOffsets, ensuring that offsets in other are distinct from this ones.
        var otherNodes = other.nodeToExecutionOrder.keySet();
        // Other's orders are shifted past this size, e.g. with 3 nodes here, other's order 1
        // becomes 4; nodes already present keep their old number.
        otherNodes.forEach(
                node -> nodeToExecutionOrder.putIfAbsent(
                        node,
                        other.nodeToExecutionOrder.get(node) + thisOriginalSize));

        // connect this to others
        for (var exitOfThis : exits) {
            exitOfThis.connect(other.entry);
        }
    }

    public boolean isTrivial() {
        // Trivial means exactly one exit which is the entry itself, and that node is a noop.
        return Set.of(entry).equals(exits) && entry instanceof ArNoop;
    }

    /**
     * The expression's own node is appended after its sub-Cfg so it runs last; identifiers and
     * non-Cfg nodes get no node of their own.
     */
    public void add(Expr xpr) {
        add(xpr.cfg());
        if (xpr.arOrNull() instanceof ArCfgNode && !(xpr.arOrNull() instanceof ArIdentifier))
            add(xpr.arOrNull());
    }


    public void setNodesExecutionOrder() {
        nodeToExecutionOrder.forEach(ArNode::setExecutionOrder);
    }

    /**
     * Builds a DOT graph representation of this CFG.
     * Node labels include their {@link ArNode#getId()} and a simple type name.
     */
    public String toDot() {
        Function<ArNode, Iterable<ArNode>> neighbours =
                n -> {
                    var adj = new HashSet<ArNode>();
                    adj.addAll(n.getSuccessors());
                    adj.addAll(n.getPredecessors());
                    return adj.stream().sorted(Comparator.comparingInt(ArBase::getId)).toList();
                };

        // Walking predecessors as well as successors also reaches nodes that point into this Cfg
        // but cannot be reached from the entry; sorting by id keeps the output stable.
        var discovered = GraphIterations.bfs(neighbours).findAllNodesStartingFrom(entry);
        var discoveredSet = new HashSet<>(discovered);

        var sb = new StringBuilder();
        sb.append("digraph cfg {\n");

        // nodes
        for (var node : discovered) {
            var typeName = node.getClass().getSimpleName();
            var id = node.getId();

            var label = new StringBuilder();
            label.append("type: ").append(escapeDotLabel(typeName)).append("\\nid: ").append(id);
            if (node == entry)
                label.append("\\nentry");
            if (exits.contains(node))
                label.append("\\nexit");

            sb.append("  ").append(id).append(" [label=\"").append(label).append("\"];\n");
        }

        // edges
        for (var node : discovered) {
            for (var succ : node.getSuccessors()) {
                // Edges to nodes outside the walked set are dropped so the DOT output never names
                // an undeclared node.
                if (discoveredSet.contains(succ))
                    sb.append("  ").append(node.getId()).append(" -> ").append(succ.getId()).append(";\n");
            }
        }

        sb.append("}\n");
        return sb.toString();
    }

    private static String escapeDotLabel(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * shortens the path by removing redundant nodes from itself.
     */
    public void cleanOutNoopsAndUnreachableNodes() {
        // The entry is assumed not to be a noop, since the entry itself would otherwise be spliced
        // out while still being referred to as this Cfg's entry.
        assert !(entry instanceof ArNoop);
        var fwdReachable = new HashSet<ArNode>();
        fillInFwdReachableNodes(fwdReachable);

        var result = mkNotFallingThrough(this.entry);
        result.exits.addAll(exits);

        // The walk follows both directions so it also reaches forward-unreachable nodes hanging
        // off reachable ones and removes them too.
        var work = new ArrayList<ArNode>(List.of(entry));
        var seen = new HashSet<ArNode>(work);

        outer:
        while (!work.isEmpty()) {
            var candidate = work.remove(work.size() - 1);
            candidate.getSuccessors().forEach(succ -> {
                if (seen.add(succ))
                    work.add(succ);
            });

            candidate.getPredecessors().forEach(pred -> {
                if (seen.add(pred))
                    work.add(pred);
            });

            // forward reachable nodes that are not noops are kept; noops and forward unreachable
            // nodes are spliced out of the graph below.
            var isFwdReachable = fwdReachable.contains(candidate);
            if (isFwdReachable && !(candidate instanceof ArNoop))
                continue;

            // The splice below works on live sets: successors and predecessors of the candidate
            // are read before being changed.
            var successorsOfCandidate = candidate.getSuccessors();
            var predecessorsOfCandidate = candidate.getPredecessors();

            // a reachable noop that does not have exactly one successor is kept when it is
            // the true or false branch target of a test
            if (isFwdReachable && 1 != successorsOfCandidate.size()) {
                for (var pred : predecessorsOfCandidate) {
                    // invariant: ArNodes which are not ArTests have at most one successor
                    if (pred instanceof ArTest arTestPred) {
                        var successorTypes = arTestPred.getSuccessorTypes(candidate);
                        if (successorTypes.contains(ArNode.SuccessorType.ON_FALSE)
                                || successorTypes.contains(ArNode.SuccessorType.ON_TRUE))
                            continue outer;
                    }
                }
            }

            // Splicing links every predecessor directly to every successor, so paths that went
            // through the candidate are kept.
            for (var successorOfCandidate : successorsOfCandidate) {
                successorOfCandidate.addToPredecessors(predecessorsOfCandidate);
                successorOfCandidate.removeFromPredecessors(candidate);
            }

            for (var predecessorOfCandidate : predecessorsOfCandidate) {
                predecessorOfCandidate.addToSuccessors(successorsOfCandidate);
                predecessorOfCandidate.removeFromSuccessors(candidate);
            }

            // A removed exit passes its exit role to its predecessors, so the code that ran before
            // it still falls through.
            if (result.exits.remove(candidate))
                result.exits.addAll(predecessorsOfCandidate);

            // A test's edge carries true/false labels that the plain reconnect above drops, so
            // with a single successor the test is connected again with the candidate's labels.
            if (1 == successorsOfCandidate.size()) {
                var successorOfCandidate = successorsOfCandidate.iterator().next();
                for (var pred : predecessorsOfCandidate) {
                    if (pred instanceof ArTest arTestPred) {
                        var successorTypes = arTestPred.getSuccessorTypes(candidate);
                        arTestPred.connect(successorOfCandidate, successorTypes);
                    }
                }
            }

            // The removed node no longer counts toward getSize or getArNodes, although the other
            // nodes keep their numbers, which may leave gaps.
            nodeToExecutionOrder.remove(candidate);
        }

        // Exits are swapped in only at the end, because result.exits is edited during the loop.
        exits.clear();
        exits.addAll(result.exits);
    }
}
