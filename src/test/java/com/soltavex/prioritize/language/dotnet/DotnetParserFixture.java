package com.soltavex.prioritize.language.dotnet;

import com.soltavex.prioritize.common.utils.TempDirUtils;

import io.mend.core.file.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Puts a C# parser where DotnetClassGraphUtils finds a downloaded one (below java.io.tmpdir), and
 * tells whether Mono's tools, which the parser stand-in runs, are on the PATH.
 */
class DotnetParserFixture {

    static void installParser(String script) throws IOException {
        // The same layout as in the parser zip, below reachabilityDir(), where
        // DotnetClassGraphUtils looks for a downloaded parser.
        Path parser = TempDirUtils.reachabilityDir().resolve("dotnet_parser/csharp-ast/bin/release/net6.0")
                .resolve(SystemUtils.mkLastDirAndExeOrNull("csharp-ast"));
        Files.createDirectories(parser.getParent());
        Files.writeString(parser, script);
    }

    static boolean monoInstalled() {
        // Both tools must exist as executables in some PATH entry.
        return Stream.of("mcs", "monodis").allMatch(tool -> Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(dir -> Files.isExecutable(Path.of(dir, tool))));
    }
}
