/*
 * Pairs a control flow graph with an optional node holding the expression's value, and can merge
 * both into one graph that runs the code before the value node.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;

import java.util.Set;

/**
 * Represents an expression with its CFG.
 */
public final class Expr {
    private final Cfg cfg;
    private final ArNode arOrNull;

    public Expr(Cfg cfg, ArNode arOrNull) {
        assert arOrNull == null || cfg == null || arNodeNotInCfg(arOrNull, cfg)
                : "ArNode " + arOrNull + " already exists in CFG. Each ArNode can only appear once in the semantics.";
        this.cfg = cfg;
        this.arOrNull = arOrNull;
    }

    private static boolean arNodeNotInCfg(ArNode arNode, Cfg cfg) {
        Set<ArNode> cfgNodes = cfg.getArNodes();
        return !cfgNodes.contains(arNode);
    }

    public Cfg cfg() {
        return cfg;
    }

    public ArNode arOrNull() {
        return arOrNull;
    }

    public static Expr mk(ArNode arOrNull) {
        return new Expr(Cfg.mk(), arOrNull);
    }

    /**
     * Starts from a single noop and appends this expression's graph. Cfg.add(Expr) then appends
     * the value node only if it is a CFG node other than an identifier.
     */
    public Cfg mkCompleteCfg() {
        var result = Cfg.mk();
        result.add(this);
        return result;
    }

    public boolean isTrivial() {
        // Trivial means a lone noop graph with no value node, or only a none literal.
        return cfg.isTrivial() && (null == arOrNull || arOrNull instanceof ArNoneLiteral);
    }
}
