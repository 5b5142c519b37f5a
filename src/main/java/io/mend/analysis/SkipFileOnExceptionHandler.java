package io.mend.analysis;

import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.IProtocolFileStateHandler;
import io.mend.core.dto.SkipReason;
import io.mend.core.parser.IExceptionCaughtNotifier;

import java.nio.file.Path;
import java.util.Map;

/**
 * Reports the source file as skipped with reason PARSER_ERROR when the parser signals a caught
 * exception.
 */
public class SkipFileOnExceptionHandler implements IExceptionCaughtNotifier {
    private final Path sourceFile;
    private final IProtocolFileStateHandler handlerOrNull;

    public SkipFileOnExceptionHandler(final Path sourceFile, final IProjectContext projectContext) {
        this.sourceFile = sourceFile;
        // The handler is read once at construction; if the context had none then, later exceptions
        // are silently ignored.
        handlerOrNull = projectContext.getFileStateHandlerOrNull();
    }
    @Override
    public void exceptionCaught() {
        if (null != handlerOrNull) {
            // Each call reports again, so several caught exceptions give several skip reports for
            // the same file.
            handlerOrNull.skipped(Map.of(sourceFile, SkipReason.PARSER_ERROR));
        }
    }
}
