/*
 * Holds the settings for running the pattern-based babel script as an external node process and
 * turns them into an ordered argument list; the two-argument constructor derives only the two
 * folders from file paths.
 */
package io.mend.javascript.core.ast.transpiler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 *	argument thing for creating the arg list for babel transpiler which is invoked as an "executable"
 */
@Data
@NoArgsConstructor
public class BabelExecutableByPatternsDto {

	private String command = "node";
	private String babel = "transpileByPatterns.js";
	private String sourceFolder;
	private String sourceFilePatterns;
	private String sourceFilesExcludePatterns;
	private String outputFolder;

	public BabelExecutableByPatternsDto(String sourceFolder, String outputFolder, String sourceFilePatterns, String sourceFilesExcludePatterns) {
		this.sourceFolder = sourceFolder;
		this.outputFolder = outputFolder;
		this.sourceFilePatterns = sourceFilePatterns;
		this.sourceFilesExcludePatterns = sourceFilesExcludePatterns;
	}

	public BabelExecutableByPatternsDto(String sourceFile, String outputFile) {
		Path sourceFileAsPath = Path.of(sourceFile);
		// The path must have a parent, or getParent returns null and toString throws; for example
		// 'src/a.js' gives 'src'.
		Path soureFolderAsPath = sourceFileAsPath.getParent();
		this.sourceFolder = soureFolderAsPath.toString();
		this.outputFolder = Path.of(outputFile).getParent().toString();

	}

	public List<String> getArgs() {
		List<String> result = new ArrayList<>();
		String nodeLocation = System.getenv("MEND_SAST_NODE_JS");
		// A non-empty variable replaces the command in the field itself, so later calls keep it.
		if (StringUtils.isNotEmpty(nodeLocation)) {
			command = nodeLocation;
		}
		// The order is fixed: command, script, source folder, output folder, include patterns,
		// exclude patterns.
		result.add(command);
		result.add(babel);
		result.add(sourceFolder);
		result.add(outputFolder);
		result.add(sourceFilePatterns);
		result.add(sourceFilesExcludePatterns);
		return result;
	}

}
