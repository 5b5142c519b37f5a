package io.mend.analysis.csharp.core.reachability;

import io.mend.core.util.ProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Setter;

/**
 * Runs the C# parser on a source folder and the DLLs it compiles against, which writes the class
 * reference graph as DOT: `<parser> --src <srcRoot> --work <srcTmpDir> --out <srcTmpDir>/<requestId>.dot
 * [--dll <path>]...`. Without C# sources under srcRoot the graph is that of the DLLs themselves.
 */
@Setter
public class CSharpReferencedTypesComputation {

    private static final String DOT_EXT = ".dot";

    private Path cSharpParserExecutable;

    public ReachabilityResult mkReachabilityResult(String requestId, Path srcRoot, Path srcTmpDir, List<Path> dllPaths)
            throws IOException {
        Path outputDotFilePath = srcTmpDir.resolve(requestId + DOT_EXT);
        // A DOT file left by an earlier run with the same request id must not pass as this run's
        // output, since success checks that the file exists.
        Files.deleteIfExists(outputDotFilePath);

        List<String> args = new ArrayList<>(List.of(cSharpParserExecutable.toString(),
                "--src", srcRoot.toString(), "--work", srcTmpDir.toString(), "--out", outputDotFilePath.toString()));
        // Each DLL gets its own --dll flag; an empty list adds none.
        for (Path dllPath : dllPaths) {
            args.add("--dll");
            args.add(dllPath.toString());
        }

        // The parser's output is drained while it runs, so a full pipe cannot stall it.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        ProcessRunner processRunner = new ProcessRunner();
        processRunner.setProcessArgs(args);
        processRunner.setConsumer(messages::add);
        ProcessRunner.ProcessRunnerResult result = processRunner.runSynchronously();

        // A null exit code means failure, and so does exit code 0 without the DOT file.
        boolean success = result.getCode() != null && result.getCode() == 0 && Files.isRegularFile(outputDotFilePath);
        return new ReachabilityResult(success, messages, outputDotFilePath);
    }
}
