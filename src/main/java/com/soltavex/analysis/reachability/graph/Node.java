/*
 * Graph node carrying one string value, which serves as its value, its fully qualified name and
 * its string form.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.Objects;

/**
 * A graph node, identified by its class and its value.
 */
public class Node {

    private final String value;

    public Node(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getFullyQualifiedName() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass node never equals a node of
        // another class with the same value.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((Node) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
