package com.soltavex.prioritize.common.utils;

import java.io.File;

/**
 * Path pieces the language parsers match against.
 */
public class ParserUtils {

    /**
     * The folder name between separators, e.g. "/test/", so that a path containing it lies below
     * such a folder.
     */
    public static String subDir(String name) {
        // Uses the platform separator, e.g. "\test\" on Windows, so only paths in native form
        // match.
        return File.separator + name + File.separator;
    }
}
