package io.mend.analysis.csharp.core.reachability;

import java.nio.file.Path;
import java.util.Collection;

/**
 * The outcome of a C# parser run: whether it wrote its DOT file, the messages it printed, and
 * where the file is.
 */
public record ReachabilityResult(boolean success, Collection<String> errorMessages, Path outputDotFilePath) {
}
