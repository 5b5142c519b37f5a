package com.soltavex.prioritize.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folders under the temporary directory where downloads and the local DOT cache live.
 */
public class TempDirUtils {

    private static final String REACHABILITY = "reachability";

    public static Path reachabilityDir() {
        // The name is fixed, so all runs under one temporary directory share downloads and the DOT
        // cache.
        return Paths.get(System.getProperty("java.io.tmpdir"), REACHABILITY);
    }

    public static Path localDotRepo() {
        return reachabilityDir().resolve("dot");
    }

    public static Path python() {
        return reachabilityDir().resolve("python");
    }

    public static Path js() {
        return reachabilityDir().resolve("js");
    }
}
