package com.soltavex.prioritize.common.model;

/**
 * The languages whose reachability is analysed, one per language package.
 */
public enum Language {
    PYTHON,
    JS,
    DOTNET
}
