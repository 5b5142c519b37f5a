/*
 * Graph node for a Java class that keeps the package and the simple class name apart; it is built
 * either from those two parts or by splitting a fully qualified name, and it is compared by those
 * two parts.
 */
package com.soltavex.analysis.reachability.model;

import com.google.common.base.Strings;
import com.soltavex.analysis.reachability.graph.Node;

import java.util.Objects;

import lombok.Getter;

@Getter
public class ClassElement extends Node {

    public static final String REFLECTION_LOADER = "ref_loader";
    public static final String CONCRETE = "concrete";

    private final String className;
    private final String packageName;

    public ClassElement(String packageName, String className) {
        super(packageName + "." + className);
        this.className = className;
        this.packageName = packageName;
    }

    public ClassElement(String fqn) {
        super(fqn);
        String value = getValue();
        // Splits at the last dot, so "a.b.C" gives package "a.b" and class "C", while a name with
        // no dot such as "Foo" gets an empty package.
        int lastIdxOfDot = value.lastIndexOf(".");
        if (lastIdxOfDot == -1) {
            this.className = value;
            this.packageName = "";
        } else {
            this.className = value.substring(lastIdxOfDot + 1);
            this.packageName = value.substring(0, lastIdxOfDot);
        }
    }

    @Override
    public String getFullyQualifiedName() {
        if (Strings.isNullOrEmpty(packageName)) {
            return className;
        } else {
            return packageName + "." + className;
        }
    }

    /**
     * Equality and hashCode use only the class and package names, so new ClassElement("a.b", "C")
     * equals new ClassElement("a.b.C").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassElement that = (ClassElement) o;
        return Objects.equals(className, that.className) && Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, packageName);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
