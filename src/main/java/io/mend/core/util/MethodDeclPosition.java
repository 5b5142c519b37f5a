package io.mend.core.util;

/** Identifies a method declaration position within a source file. */
public record MethodDeclPosition(String sourceFile, int startPosition) {
}
