package io.mend.core.file;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public class SystemUtils {

    /**
     * Read once at class load; Locale.ROOT keeps lowercasing the same under a locale such as
     * Turkish.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    private static final String EXE_EXT = ".exe";

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * The platform folder of an executable and its file name, e.g. "linux-x64/tool" or
     * "win-arm64/tool.exe"; null on an operating system or architecture with no such folder.
     */
    public static String mkLastDirAndExeOrNull(String exe) {
        String os = isWindows() ? "win" : OS_NAME.startsWith("linux") ? "linux" : OS_NAME.startsWith("mac") ? "osx" : null;
        // Both spellings of each architecture map to one folder name; anything else, such as
        // 32-bit x86, gives null.
        String arch = OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64") ? "x64"
                : OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64") ? "arm64" : null;
        if (os == null || arch == null) {
            return null;
        }
        return os + "-" + arch + "/" + exe + (isWindows() ? EXE_EXT : "");
    }
}
