package io.mend.core.file;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public class SystemUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }
}
