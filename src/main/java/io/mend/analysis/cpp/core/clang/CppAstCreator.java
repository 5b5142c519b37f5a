package io.mend.analysis.cpp.core.clang;

import com.google.gson.Gson;

import io.mend.core.IProgressIndicator;
import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;
import io.mend.core.util.ByteBuffersBackedInputStream;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.MendThreadPoolExecutor;
import io.mend.core.util.Ptr2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Generates a JSON AST from C/C++ source files by using Clang.
 *
 * The main method of interest in this class is {@link #mkJsonAstsForReachability}.
 */
@Slf4j
public class CppAstCreator
{

	/**
	 * Populates the "srcFileToAstFileAccu" parameter map with results
	 *
	 * @param rootPath
	 * @param srcFileToAstFileAccu to store results in
	 * @param overridingClangParserExecutableOrNull
	 * @param cppIncludeProcessingOrNull
	 * @param exclusionPredicate meant for excluding analyzed files from process
	 * @param gzipCppParseJsons
	 * @param refedFileRegistrationOrNull
	 * @param removeUnusedAstNodes whether some obviously unused definitions shall be removed from the AST
	 * @param batchTimeoutMillis apply this limit for the clang processing of one input file being passed
	 *
	 * @return -1 if the root path is not a directory, otherwise the number of exceptions (0 if everything went OK)
	 */
	public static int mkJsonAstsForReachability(Path rootPath,
												Map<Path, Path> srcFileToAstFileAccu,
												Path overridingClangParserExecutableOrNull,
												Predicate<Path> exclusionPredicate,
												CppClangIncludeProcessing cppIncludeProcessingOrNull,
												int numberOfThreads,
												boolean gzipCppParseJsons,
												IRefedFileRegistration refedFileRegistrationOrNull,
												boolean removeUnusedAstNodes,
												long batchTimeoutMillis) {

		log.info("Generating AST files for C/C++ files beneath {}", rootPath);

		if (!Files.isDirectory(rootPath)) {
			log.warn("Project root directory {} does not exist", rootPath);
			return -1;
		}

		// first collect all files
		final var allFiles = new ArrayList<Path>();
		// Files are collected in alphabetical order. Excluded paths are dropped even if they are
		// regular files, and directories are never added. An error while walking is logged, and
		// the files gathered so far are still parsed.
		collectFiles(rootPath, exclusionPredicate, allFiles);

		// if requested: process includes of all collected files
		if (null != cppIncludeProcessingOrNull) {
			// Includes are processed for all files before any parsing starts, because each parse
			// job asks this processing for per-file flags.
			cppIncludeProcessingOrNull.processAllFiles(allFiles);
		}

		return mkJsonAsts(allFiles, rootPath, srcFileToAstFileAccu,
						  overridingClangParserExecutableOrNull, cppIncludeProcessingOrNull, numberOfThreads,
						  gzipCppParseJsons, refedFileRegistrationOrNull, removeUnusedAstNodes, IProgressIndicator.DUMMY,
						  true, "Parse job", batchTimeoutMillis);
	}

	private static void collectFiles(Path rootPath, Predicate<Path> exclusionPredicate, List<Path> allMatchingFilesAccu) {

		try {
			io.mend.core.file.FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(
				rootPath,
				file -> {
						if (exclusionPredicate.test(file)) {
							return;
						}
						if (!Files.isRegularFile(file)) {
							return;
						}
						allMatchingFilesAccu.add(file);
				});
		} catch (Exception ex) {
			log.error("Caught exception while collecting source files to process", ex);
		}
	}

	/**
	 * Populates the "srcFileToAstFileAccu" parameter map with results
	 *
	 * @param filesToBeParsed the files for which AST will be generated
	 * @param rootPath
	 * @param srcFileToAstFileAccu to store results in
	 * @param overridingClangParserExecutableOrNull
	 * @param cppIncludeProcessingOrNull
	 * @param gzipCppParseJsons
	 * @param refedFileRegistrationOrNull
	 * @param progressIndicator
	 * @param parseHeaderFiles
	 * @param logPrefixForParseJob
	 * @param batchTimeoutMillis apply this limit for the clang processing of one input file being passed
	 *
	 * @return number of exceptions (number of errors); 0 if everything was OK
	 */
	public static int mkJsonAsts(List<Path> filesToBeParsed,
								 Path rootPath,
								 Map<Path, Path> srcFileToAstFileAccu,
								 Path overridingClangParserExecutableOrNull,
								 CppClangIncludeProcessing cppIncludeProcessingOrNull,
								 int numberOfThreads,
								 boolean gzipCppParseJsons,
								 IRefedFileRegistration refedFileRegistrationOrNull,
								 boolean removeUnusedAstNodes,
								 IProgressIndicator progressIndicator,
								 boolean parseHeaderFiles,
								 String logPrefixForParseJob,
								 long batchTimeoutMillis) {

		if (filesToBeParsed.isEmpty()) {
			return 0;
		}

		log.info("Processing {} source file(s)", filesToBeParsed.size());
		final var cFiles = new ArrayList<Path>();
		final var cppFiles = new ArrayList<Path>();
		final var headerFiles = new ArrayList<Path>();

		for (Path file : filesToBeParsed) {
			String filenameAsString = file.getFileName().toString();
			// This test is case-sensitive and runs before isCompilationUnit, so ".c" goes to C
			// while ".C", ".cpp", ".cc" and ".cxx" count as C++. Everything else is treated as a
			// header and is dropped unless headers are to be parsed.
			if (filenameAsString.endsWith(".c")) {
				cFiles.add(file);
			} else if (isCompilationUnit(file)) {
				cppFiles.add(file);
			} else if (parseHeaderFiles){
				headerFiles.add(file);
			}
		}

		final var parserExe = null != overridingClangParserExecutableOrNull ? overridingClangParserExecutableOrNull : mkCppParserExeOrNull();

		if (null == parserExe) {
			final var messageDto = new MessageDto("Unable to locate CPP parser executable", -1, MessageDto.Level.ERROR);

			log.error("{}", messageDto.getMessage());
			throw new SastRuntimeException(messageDto);
		}

		// Every call uses a new temporary directory, so ASTs from separate runs never overwrite
		// each other.
		final var jsonsTmpDir = mkFreshTmpDir();
		final var jsonAstsDir = jsonsTmpDir.resolve("jsons");

		final var targetTriple = "x86_64-unknown-linux-gnu";

		final var exceptionCount = new AtomicInteger(0);
		int numJobs = 0;

		// Parse jobs run on several threads and call this concurrently. The map passed in may not
		// be thread-safe, so every write is synchronized on it.
		final var srcFileToAstFileRegistration = (BiConsumer<Path,Path>) (srcFile, astFile) -> {
			synchronized (srcFileToAstFileAccu) {
				srcFileToAstFileAccu.put(srcFile, astFile);
			}
		};

		final int numThreadsForClangParsing = mkNumberOfThreadsForClangParsing(numberOfThreads);
		final var executor = new MendThreadPoolExecutor("creating C/C++ ASTs", numThreadsForClangParsing);
		// This is fixed before any job is submitted, because each job's log line and the progress
		// phase show the total.
		final int jobCount = cFiles.size() + cppFiles.size() + headerFiles.size();
		final var cppErrorStreamLogger = new CppErrorStreamProcessing();

		progressIndicator.startPhase("Parsing C/C++ files", jobCount);

		// process .c files
		for (Path cFile : cFiles) {
			// Job numbers start at 1 and are unique across all three loops. parseFile uses them to
			// build the separate json_<n> output directory, so jobs never write into each other's
			// directories.
			numJobs += 1;
			// The counter is copied into an effectively final local so the lambda captures this
			// job's number, not the mutable counter.
			final int parseJobNum = numJobs;
			executor.execute(() -> {
				log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				parseFile(
					"c",
					cFile,
					jsonAstsDir,
					parseJobNum,
					exceptionCount,
					srcFileToAstFileRegistration,
					refedFileRegistrationOrNull,
					parserExe,
					cppIncludeProcessingOrNull,
					rootPath,
					filesToBeParsed,
					gzipCppParseJsons,
					cppErrorStreamLogger,
					removeUnusedAstNodes,
					targetTriple,
					logPrefixForParseJob,
					batchTimeoutMillis);
				log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				progressIndicator.incrementCurrentValue();
			});
		}

		// process C++ compilation units
		for (Path cppFile : cppFiles) {
			numJobs += 1;
			int parseJobNum = numJobs;
			executor.execute(() -> {
				log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				parseFile(
					"c++",
					cppFile,
					jsonAstsDir,
					parseJobNum,
					exceptionCount,
					srcFileToAstFileRegistration,
					refedFileRegistrationOrNull,
					parserExe,
					cppIncludeProcessingOrNull,
					rootPath,
					filesToBeParsed,
					gzipCppParseJsons,
					cppErrorStreamLogger,
					removeUnusedAstNodes,
					targetTriple,
					logPrefixForParseJob,
					batchTimeoutMillis);
				log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				progressIndicator.incrementCurrentValue();
			});
		}

		// process remaining (header) files
		for (var headerFile : headerFiles) {
			// Headers have no language of their own. They are parsed as C++ as soon as at least
			// one C++ compilation unit exists, otherwise as C.
			var parserForHeaders = cppFiles.isEmpty() ? "c" : "c++"; // for headers use c++ if any cpp files else c
			numJobs += 1;
			int parseJobNum = numJobs;
			executor.execute(() -> {
				log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				parseFile(
					parserForHeaders,
					headerFile,
					jsonAstsDir,
					parseJobNum,
					exceptionCount,
					srcFileToAstFileRegistration,
					refedFileRegistrationOrNull,
					parserExe,
					cppIncludeProcessingOrNull,
					rootPath,
					filesToBeParsed,
					gzipCppParseJsons,
					cppErrorStreamLogger,
					removeUnusedAstNodes,
					targetTriple,
					logPrefixForParseJob,
					batchTimeoutMillis);
				log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
				progressIndicator.incrementCurrentValue();
			});
		}

		executor.waitForTermination();
		// The shared stderr processor is stopped only after every job has finished, because all
		// jobs register their clang stderr streams with it.
		cppErrorStreamLogger.interrupt();

		// This count includes entries that were already in the map before the call, not only ASTs
		// made in this run.
		log.info("Generated altogether {} AST files for source files, had {} exceptions", srcFileToAstFileAccu.size(), exceptionCount.get());
		return exceptionCount.get();
	}

	public static boolean isCompilationUnit(Path file) {
		String filenameAsString = file.getFileName().toString();
		int lastDotPos = filenameAsString.lastIndexOf('.');
		if (-1 != lastDotPos) {
			// Any extension starting with "c" after the last dot matches, case-insensitively,
			// including plain ".c". A file with no dot never matches.
			String extension = filenameAsString.substring(1 + lastDotPos).toLowerCase();
			if (extension.startsWith("c")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * As a function of the available memory (max memory usable by the JVM), select a number of threads to be used for the
	 * "clang" parsing.
	 * 
	 * @param normalNumberOfThreads
	 */
	private static int mkNumberOfThreadsForClangParsing(int normalNumberOfThreads) {
		// Integer division by 1,000,000,000 rounds down, so each parsing thread gets roughly one
		// decimal gigabyte of maximum JVM heap. With a 3.9 GB max heap and 8 requested threads
		// this yields min(8, 3) = 3; anything under 1 GB gives 0, and the max(1, ...) below still
		// keeps one thread.
		final long gigabyteCount = Runtime.getRuntime().maxMemory() / 1_000_000_000;
		final int result = (int) Math.max(1, Math.min(normalNumberOfThreads, gigabyteCount));
		log.info("Using {} threads for parsing", result);
		return result;
	}

	/**
	 * Creates a fresh temporary directory beneath the configured temp directory.
	 */
	private static Path mkFreshTmpDir() {
		try {
			return Files.createTempDirectory(
				io.mend.analysis.utils.Configuration.getInstance().getTempDirAsPath(),
				"jsonAsts");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void parseFile(String languageForClang,
								  final Path inputFile,
								  final Path jsonAstsDir,
								  int parseJobNum,
								  AtomicInteger exceptionCount,
								  BiConsumer<Path, Path> srcFileToAstFileRegistration,
								  IRefedFileRegistration refedFileRegistrationOrNull,
								  Path parserExe,
								  CppClangIncludeProcessing cppIncludeProcessingOrNull,
								  Path rootPath,
								  List<Path> allFiles,
								  boolean gzipCppParseJsons,
								  CppErrorStreamProcessing cppErrorStreamLogger,
								  boolean removeUnusedAstNodes,
								  String targetTriple,
								  String logPrefixForParseJob,
								  long batchTimeoutMillis) {

		final var jsonTargetDir = jsonAstsDir.resolve("json_" + parseJobNum);
		try {
			Files.createDirectories(jsonTargetDir);
		} catch (Exception ex) {
			log.warn("Unable to create json target directory {}", jsonTargetDir, ex);
			return;
		}
		final String logPrefix = logPrefixForParseJob + " " + parseJobNum + ": ";

		// With no include processing, no heuristic flags are added. Its dummy include directory
		// option, if any, is still appended to flags from a config file further down.
		final List<String> extraCommandLineArgumentsFromHeuristic = null == cppIncludeProcessingOrNull
			? List.of() // empty list
			: cppIncludeProcessingOrNull.mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(languageForClang.equals("c"), inputFile, jsonAstsDir, parseJobNum);

		final Path unpackedHeaderFilesRootPathOrNull = null == cppIncludeProcessingOrNull ? null : cppIncludeProcessingOrNull.getUnpackedHeaderFilesRootpathOrNull();
		final String dummyIncludeDirOptionOrNull = CppClangIncludeProcessing.extractDummyIncDirOptionOrNull(extraCommandLineArgumentsFromHeuristic);
		final List<String> extraCommandLineArgumentsFromConfigOrNull = !io.mend.analysis.utils.Configuration.getInstance().isCxxAllowCompilerOptionsViaConfig() ? null : mkExtraCommandLineArgumentFromConfigOrNull(inputFile, rootPath, unpackedHeaderFilesRootPathOrNull, dummyIncludeDirOptionOrNull);
		// Per-file flags from a config file, when found, replace the heuristic flags completely
		// rather than adding to them.
		final List<String> extraCommandLineArguments = null != extraCommandLineArgumentsFromConfigOrNull ? extraCommandLineArgumentsFromConfigOrNull : extraCommandLineArgumentsFromHeuristic;

		final int numExceptions = mkAstViaCppParser(
			inputFile,
			languageForClang,
			jsonTargetDir,
			parserExe,
			srcFileToAstFileRegistration,
			refedFileRegistrationOrNull,
			extraCommandLineArguments,
			rootPath,
			gzipCppParseJsons,
			logPrefix,
			parseJobNum,
			cppErrorStreamLogger,
			removeUnusedAstNodes,
			targetTriple,
			logPrefixForParseJob,
			batchTimeoutMillis);

		exceptionCount.addAndGet(numExceptions);
	}

	private static List<String> mkExtraCommandLineArgumentFromConfigOrNull(Path inputFile,
	                                                                       Path rootPath,
	                                                                       Path unpackedHeaderFilesRootPathOrNull,
	                                                                       String dummyIncludeDirOptionOrNull) {
		try {
			List<String> result = mkExtraCommandLineArgumentFromConfigOrNull__inner(inputFile, rootPath);
			if (null == result) {
				return null;
			}
			if (null != unpackedHeaderFilesRootPathOrNull) {
				result = replaceUnpackedHeaderFilesRootPathReference(result, unpackedHeaderFilesRootPathOrNull);
			}
			if (null != dummyIncludeDirOptionOrNull) {
				result = new ArrayList<>(result);
				result.add(dummyIncludeDirOptionOrNull);
			}
			return result;

		} catch (Exception ex) {
			log.warn("Unexpected problem while checking for configured extra command line flag for file {}", inputFile, ex);
			return null;
		}
	}

	private static List<String> replaceUnpackedHeaderFilesRootPathReference(List<String> inputArgs,
	                                                                       Path unpackedHeaderFilesRootPath) {
		final String replacementAsString = unpackedHeaderFilesRootPath.toString();
		final var result = new ArrayList<String>();
		for(String arg: inputArgs) {
			result.add(applyReplacements(arg, Map.of("${mendLibDir}", replacementAsString)));
		}
		return result;
	}

	private static String applyReplacements(String arg, Map<String, String> replacements) {
		String cur = arg;
		for(var e: replacements.entrySet()) {
			// Each pass starts from the original arg again, so only the last map entry's
			// replacement survives. With the one-entry map passed in today this makes no
			// difference.
			cur = arg.replace(e.getKey(), e.getValue());
		}
		return cur;
	}

	private static List<String> mkExtraCommandLineArgumentFromConfigOrNull__inner(Path inputFile, Path rootPath) {

		// create abs inputFile

		Path absInputFile = rootPath.resolve(inputFile).toAbsolutePath().normalize();
		Path absRootPath = rootPath.toAbsolutePath().normalize();

		// walk up until root and check if we find a configuration file

		for (Path curDir = absInputFile.getParent(); null != curDir && curDir.startsWith(absRootPath); curDir = curDir.getParent()) {
			final Path candidateConfigfile = curDir.resolve(Path.of(".mendSastCxxAnalysisConfig.json"));
			if (Files.isRegularFile(candidateConfigfile)) {

				final CxxAnalysisConfig cxxAnalysisConfig;
				try {
					final String cntnt = Files.readString(candidateConfigfile);
					cxxAnalysisConfig = new Gson().fromJson(cntnt, CxxAnalysisConfig.class);
				} catch (Exception ex) {
					log.warn("Unable to parse file {} as {}", candidateConfigfile, CxxAnalysisConfig.class.getName());
					continue;
				}

				// find a proper entry into fileToExtraCommandLineFlags
				// key with abs path? Then use it
				// key with abs path with \ replaced by / (windows)
				// key with rel path? Then use it
				// key with rel path with \ replaced by / (windows)

				// 1.st step
				{
					String key = absInputFile.toString();
					// Lookup order is: absolute path, absolute path with backslashes turned into
					// forward slashes, path relative to the config file's directory, then that
					// same relative path with forward slashes. So one config file works for keys
					// written on Windows or Unix.
					List<String> candidateArguments = cxxAnalysisConfig.fileToExtraCommandLineFlags.get(key);
					if (null == candidateArguments) {
						key = key.replace('\\', '/');
						candidateArguments = cxxAnalysisConfig.fileToExtraCommandLineFlags.get(key);
					}
					if (null == candidateArguments) {

						// 2.nd step
						final Path relInputFile = curDir.relativize(absInputFile);
						key = relInputFile.toString();
						candidateArguments = cxxAnalysisConfig.fileToExtraCommandLineFlags.get(key);
						if (null == candidateArguments) {
							key = key.replace('\\', '/');
							candidateArguments = cxxAnalysisConfig.fileToExtraCommandLineFlags.get(key);
						}
					}

					if (null != candidateArguments) {
						log.info("Using extra command line arguments from {} for {}: {}", candidateConfigfile, inputFile, candidateArguments);
						return candidateArguments;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gson fills fields by reflection using the JSON key names, so this field name must match the
	 * key "fileToExtraCommandLineFlags" in the config file.
	 */
	@DoNotObfuscate // prevents changing the name as determined at design time
	static class CxxAnalysisConfig {
		/**
		 * If the key is missing from the JSON, the field keeps this empty map, so the lookups
		 * below get null instead of a NullPointerException.
		 */
		public Map<String, List<String>> fileToExtraCommandLineFlags = Map.of();
	}

	/**
	 * Creates a JSON AST for the given inputFile
	 * 
	 * @param inputFile the file that needs to be parsed
	 * @param languageForClang c or c++
	 * @param targetDirectory directory where the json will be stored
	 * @param exe the parser executable
	 * @param srcFileToAstFileRegistration called for each inputFile that were parsed successfully and for which a JSON file was generated
	 * @param refedFileRegistrationOrNull
	 * @param extraCommandLineArguments extra command line arguments to be passed
	 * @param rootPath the root path that is common to all files that were passed to parse (just to relativize paths and have shorter path lengths)
	 * @param gzipCppParseJsons
	 * @param logPrefix
	 * @param parseJobNum
	 * @param cppErrorStreamLogger
	 * @param removeUnusedAstNodes
	 * @param targetTriple
	 * @param logPrefixForParseJob
	 * @param batchTimeoutMillis
	 * @return 0 if everything went OK, otherwise an error code greater than 0
	 */
	private static int mkAstViaCppParser(
		Path inputFile,
		String languageForClang,
		Path targetDirectory,
		Path exe,
		BiConsumer<Path, Path> srcFileToAstFileRegistration,
		IRefedFileRegistration refedFileRegistrationOrNull,
		List<String> extraCommandLineArguments,
		Path rootPath,
		boolean gzipCppParseJsons,
		String logPrefix,
		int parseJobNum,
		final CppErrorStreamProcessing cppErrorStreamLogger,
		boolean removeUnusedAstNodes,
		String targetTriple,
		String logPrefixForParseJob,
		long batchTimeoutMillis) {

		// here we assume that we have one main file for which we want to generate the AST
		final boolean wantClangErrorOutput = io.mend.analysis.utils.Configuration.getInstance().isLogClangOutputOnInfoLevel() ? log.isInfoEnabled() : log.isDebugEnabled();

		long clangStartTimeMs = System.currentTimeMillis();
		try {
			final var cmdLine = new ArrayList<String>();

			// define basic parameters for the clang frontend
			for (String arg : new String[] {
				exe.toString(),
				"-cc1",
				"-triple", targetTriple,
				"-fsyntax-only", // only run the parser
				"-fms-extensions",
				"-fborland-extensions",
				"-Wno-incompatible-library-redeclaration",
				"-Wno-shift-op-parentheses",
				"-ast-dump-all=json",
				"-ferror-limit", "0", // no limit on the number of errors
				"-verify-ignore-unexpected", // ignore unexpected diagnostic messages
				"-D__GNUC__=12"
			}) {
				cmdLine.add(arg);
			}

			// suppress warnings unless clang output is wanted
			if (!wantClangErrorOutput) {
				cmdLine.add("-w");
			}

			cmdLine.add("-D_LIBCPP_HAS_MUSL_LIBC=1");
			cmdLine.add("-D_POSIX_SOURCE=1");
			cmdLine.add("-fcxx-exceptions");

			// Extra flags come after the fixed ones, so later definitions or options in them can
			// override the defaults. They still come before "-x", the language and the input file.
			cmdLine.addAll(extraCommandLineArguments);

			// add the current languageForClang
			cmdLine.add("-x");
			cmdLine.add(languageForClang);

			if (languageForClang.equals("c++")) {
				cmdLine.add("-std=" + io.mend.analysis.utils.Configuration.getInstance().getCppLanguageLevel());
			}

			// filename to be parsed is last:
			cmdLine.add(inputFile.toString());

			log.info("{}Generating {} ASTs with command line for {}\n  {}", logPrefix, languageForClang.toUpperCase(), inputFile, String.join(" ", cmdLine));
			Process proc = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));

			// stderr is drained on the shared processor and stdout on its own thread. Reading both
			// concurrently stops clang from blocking on a full pipe buffer.
			try (InputStream inputStream = proc.getInputStream(); InputStream errorStream = proc.getErrorStream()) {
				final Consumer<String> noopLineConsumer = line  -> {};
				logAsynchronouslyAndCloseStream(
					errorStream,
					logPrefix + "stderr of " + languageForClang.toUpperCase() + " AST generation thread",
					noopLineConsumer,
					cppErrorStreamLogger);

				final Thread threadWritingJsonToFile = readJsonStreamAsynchronouslyAndWriteToFile(
					inputStream,
					rootPath,
					inputFile,
					targetDirectory,
					srcFileToAstFileRegistration,
					refedFileRegistrationOrNull,
					gzipCppParseJsons,
					logPrefix,
					parseJobNum,
					removeUnusedAstNodes,
					logPrefixForParseJob);

				waitForTerminationWithTimeoutAndKillIfNecessary(proc, threadWritingJsonToFile, logPrefix, clangStartTimeMs, batchTimeoutMillis);
			}

		} catch (Exception ex) {
			log.warn("{}Problem parsing Cpp files", logPrefix, ex);
			// Any exception, including a timeout that ended in a kill, counts as one error for
			// this file. A kill without an exception returns 0.
			return 1;
		} finally {
			log.info("{}Finished AST generation after altogether {} ms", logPrefix, (System.currentTimeMillis() - clangStartTimeMs));
		}

		return 0;
	}

	/**
	 * @param proc
	 * @param threadWritingJsonsToSeparateFiles
	 * @param logPrefix
	 * @param clangStartTimeMs
	 * @param batchTimeoutMillis apply this limit for parsing the current batch
	 * @throws Exception
	 */
	private static void waitForTerminationWithTimeoutAndKillIfNecessary(Process proc, Thread threadWritingJsonsToSeparateFiles, String logPrefix, long clangStartTimeMs, long batchTimeoutMillis) throws Exception {
		try {
			// The timeout counts from the clang start, and the later joins only get whatever
			// remains of it. So clang plus the JSON writer thread together stay within roughly one
			// batch timeout, plus the extra wait after a kill.
			final boolean hasExited = proc.waitFor(batchTimeoutMillis, TimeUnit.MILLISECONDS);
			final var procCpuTime = proc.info().totalCpuDuration();
			final long clangTimeMs = System.currentTimeMillis() - clangStartTimeMs;
			log.info("{}Clang exited (regularly: {}) after {} ms{}", logPrefix, hasExited, clangTimeMs, procCpuTime.isEmpty() ? "" : procCpuTime.toString());
			if (hasExited) {
				// Exit of clang alone is not enough to return. The thread writing the JSON must
				// also finish in the remaining time, otherwise control falls through to the kill
				// path below.
				threadWritingJsonsToSeparateFiles.join(mkMillisToWaitForJoin(batchTimeoutMillis, clangStartTimeMs));
				if (!threadWritingJsonsToSeparateFiles.isAlive()) {
					return;
				}
			}
		} catch (InterruptedException ex) {
			log.warn("{}Interrupted while waiting for parse process to finish", logPrefix, ex);
		}

		// This is reached on timeout, on interruption, and also when clang exited but the writer
		// thread is still alive, so the message may overstate what happened.
		log.warn("{}Parse process did not stop after {} ms, killing it", logPrefix, batchTimeoutMillis);
		proc.destroyForcibly();
		// Interrupting the writer after killing the process lets a reader blocked on the
		// now-closed pipe give up, so the final join can end.
		threadWritingJsonsToSeparateFiles.interrupt();
		// wait for the thread to "die"
		threadWritingJsonsToSeparateFiles.join(mkMillisToWaitForJoin(batchTimeoutMillis, clangStartTimeMs));
	}

	/**
	 * The duration available for {Thread#join} should be no larger than what is available, given the start of the timed process.
	 * @param batchTimeoutMillis
	 * @param startTimeMillis
	 * @return
	 */
	private static long mkMillisToWaitForJoin(long batchTimeoutMillis, long startTimeMillis) {
		final var candidate = batchTimeoutMillis - (System.currentTimeMillis() - startTimeMillis);
		// A remaining budget of zero or less is turned into 1 ms, because join(0) would wait
		// without any limit. For example, a 60000 ms timeout with 61000 ms already elapsed gives a
		// 1 ms join.
		return candidate <= 0L ? 1L : candidate; // argument of join must be greater than zero
	}

	/**
	 * Starts a thread that runs asynchronously, reads the JSON AST from the clang stdout stream and writes it to a file.
	 *
	 * Depending on the configuration, the stdout stream is first buffered in an intermediate file.
	 *
	 * @param clangStdout
	 * @param rootPath
	 * @param inputFile the file that was processed
	 * @param targetDirectory
	 * @param srcFileToAstFileRegistration could be used to keep track of all srcFiles and astFiles that were created
	 * @param refedFileRegistrationOrNull
	 * @param gzipCppParseJsons
	 * @param logPrefix
	 * @param parseJobNum
	 * @param removeUnusedAstNodes whether some obviously unused definitions shall be removed to shorten the AST
	 * @param logPrefixForParseJob
	 * @return the started thread
	 */
	private static Thread readJsonStreamAsynchronouslyAndWriteToFile(
		InputStream clangStdout,
		Path rootPath,
		Path inputFile,
		Path targetDirectory,
		BiConsumer<Path, Path> srcFileToAstFileRegistration,
		IRefedFileRegistration refedFileRegistrationOrNull,
		boolean gzipCppParseJsons,
		String logPrefix,
		int parseJobNum,
		boolean removeUnusedAstNodes,
		String logPrefixForParseJob) {

		final var result = new Thread(() -> {
			Thread.currentThread().setName("Process JSON AST for " + logPrefixForParseJob.toLowerCase() + " " + parseJobNum);
			processClangStdout(
				clangStdout,
				targetDirectory,
				parseJobNum,
				logPrefix,
				rdr -> {
					try {
						readStdoutAndProcess(
							rdr,
							rootPath,
							inputFile,
							targetDirectory,
							srcFileToAstFileRegistration,
							refedFileRegistrationOrNull,
							gzipCppParseJsons,
							logPrefix,
							removeUnusedAstNodes);
					} catch (Throwable ex) {
						log.warn("{}Caught exception reading JSON AST", logPrefix, ex);
					}
				});
		});
		result.start();
		return result;
	}
	private static void processClangStdout(InputStream clangStdout,
										   Path targetDirectory,
										   int parseJobNum,
										   String logPrefix,
										   Consumer<Reader> stdoutProcessing) {

		final boolean doFileBufferingRatherThanPipeBuffering = io.mend.analysis.utils.Configuration.getInstance().isCppDoFileBufferingRatherThanPipeBuffering();
		if (!doFileBufferingRatherThanPipeBuffering) {
			stdoutProcessing.accept(new InputStreamReader(clangStdout, StandardCharsets.UTF_8));
		} else {
			final Path intermediateFileBufferingStdout = targetDirectory.resolve("stdout_for_" + parseJobNum);
			try {
				log.info("{}Writing intermediate file {}", logPrefix, intermediateFileBufferingStdout);
				// Files.copy drains the whole stdout before any parsing starts, so clang is never
				// blocked on a full pipe while the JSON is being processed.
				Files.copy(clangStdout, intermediateFileBufferingStdout); // almost no memory cost (at the cost occupying disk space for the duration of the processing)

				log.info("{}Reading intermediate file", logPrefix);
				final boolean useMemoryMappedFileAccess = io.mend.analysis.utils.Configuration.getInstance().isCppUseMemoryMappedForFileBuffering();
				final Reader rdr;
				if (!useMemoryMappedFileAccess) {
					rdr = Files.newBufferedReader(intermediateFileBufferingStdout);
				} else {
					// Closing the channel and file after mapping is allowed, because the mapped
					// buffers stay valid until they are garbage-collected. The reader built from
					// them is used after this try block.
					try (RandomAccessFile stdoutFile = new RandomAccessFile(intermediateFileBufferingStdout.toString(), "r"); FileChannel channel = stdoutFile.getChannel()) {
						final var bufs = new ArrayList<ByteBuffer>();
						long stillToDo = channel.size();
						long curPos = 0L;
						while (stillToDo != 0) {
							// FileChannel.map accepts at most Integer.MAX_VALUE bytes per mapping,
							// so large stdout files are mapped in chunks. For example, a 5 GB file
							// becomes three buffers of 2147483647, 2147483647 and 705032706 bytes.
							final int nextBufferSize = (int) Math.min(stillToDo, Integer.MAX_VALUE);
							final var mbb = channel.map(FileChannel.MapMode.READ_ONLY, curPos, nextBufferSize);
							bufs.add(mbb);
							stillToDo -= nextBufferSize;
							curPos += nextBufferSize;
						}
						rdr = new InputStreamReader(new ByteBuffersBackedInputStream(bufs), StandardCharsets.UTF_8);
					}
				}

				try (rdr) {
					stdoutProcessing.accept(rdr);
				}

			} catch (Exception ex) {
				log.warn("{}Problem processing parser stdout", logPrefix, ex);

			} finally {
				log.info("{}Deleting intermediate file", logPrefix);
				try {
					// The intermediate file is deleted whether processing succeeded or failed, so
					// disk use lasts only as long as one parse.
					Files.delete(intermediateFileBufferingStdout);
				} catch (Exception ex) {
					log.warn("{}Unable to delete {}", logPrefix, intermediateFileBufferingStdout, ex);
				}
			}
		}
	}

	/**
	 * Reads the stdout stream from the Clang process, one JSON object at a time, and turns it into the corresponding Java
	 * object(s). Only one object will be read: if the stdout stream of the parsed contains more than one JSON object, we
	 * ignore the rest from the stream.
	 *
	 * @param rootPath
	 * @param inputFile the file that was processed
	 * @param targetDirectory
	 * @param gzipCppJsonAsts
	 * @param logPrefix
	 * @param removeUnusedAstNodes
	 */
	private static void readStdoutAndProcess(Reader clangStdoutRdr,
											 Path rootPath,
											 Path inputFile,
											 Path targetDirectory,
											 BiConsumer<Path, Path> srcFileToAstFileRegistration,
											 IRefedFileRegistration refedFileRegistrationOrNull,
											 boolean gzipCppJsonAsts,
											 String logPrefix,
											 boolean removeUnusedAstNodes) throws Exception {

		final var jsonParser = new JsonParser(clangStdoutRdr);
		final var jsonWriter = CppParseDataForOneFile.OBJECT_MAPPER.writer();

		final String nxtFileName = inputFile.toString(); // we expect the file that was parsed to be the same as the one we pass as a parameter to the clang command line

		// Only the first JSON object is read; anything after it in the stream is ignored. A null
		// result means clang wrote no AST, and then nothing is registered for this file.
		final Map<String, Object> nxtObject = jsonParser.readNextObjectOrNull(logPrefix);
		if (null == nxtObject) {
			log.warn("{}While trying to read JSON for input file {}, end of JSONs stream reached", logPrefix, inputFile);
			return;
		}

		// add a non-standard "filename" property to the AST to make it aware of what file it represents
		nxtObject.put("filename", nxtFileName);

		final var clangAstCleanup = new CppAstCleanup();
		clangAstCleanup.removeExtraneousContent(nxtObject, nxtFileName, refedFileRegistrationOrNull, removeUnusedAstNodes);

		final Path jsonTargetFile = mkJsonTgtFileOrNull(inputFile, rootPath, targetDirectory, gzipCppJsonAsts);
		if (null != jsonTargetFile) {
			try (OutputStream os = mkOutputStream(jsonTargetFile, gzipCppJsonAsts)) {
				jsonWriter.writeValue(os, nxtObject);

				// The file is registered only after writeValue has returned without error. Closing
				// the stream, which writes the gzip trailer, happens afterwards, when leaving the
				// try.
				srcFileToAstFileRegistration.accept(io.mend.core.file.FileUtil.normalizeQuietly(Path.of(nxtFileName)), io.mend.core.file.FileUtil.normalizeQuietly(jsonTargetFile));

			} catch (Exception ex) {
				log.warn("{}Problem writing JSON for parsed file {}", logPrefix, nxtFileName, ex);
			}
		}
		log.info("{}Stored the parse result", logPrefix);
	}

	private static OutputStream mkOutputStream(Path jsonTargetFile, boolean gzipCppParseJsons) throws Exception {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(jsonTargetFile.toFile()));
		if (gzipCppParseJsons) {
			os = new GZIPOutputStream(os);
		}
		return os;
	}

	private static Path mkJsonTgtFileOrNull(Path srcFile, Path rootPath, Path targetDirectory, boolean gzipOutputStream) {
		// relativize stays within the same kind of path. A source file that cannot be expressed
		// relative to the root gives no output file, and no AST is registered for it.
		final Path relative = rootPath.relativize(srcFile);
		if (relative.isAbsolute()) {
			log.warn("Unable to relativize {} with root path {}", srcFile, rootPath);
			return null;
		}
		final Path result = targetDirectory.resolve(relative);
		try {
			Files.createDirectories(result.getParent());
		} catch (Exception ex) {
			log.warn("Unable to create parent directory of {}", result);
			return null;
		}
		// The suffix is added to the full file name, so "src/a.cpp" becomes "src/a.cpp.json", or
		// "src/a.cpp.json.gz" when gzip is on.
		return Path.of(result.toString() + ".json" + (gzipOutputStream ? ".gz" : ""));
	}

	/**
	 * Consume the error stream of the running process and log the details.
	 *
	 * @param inputStream
	 * @param streamDescForLog
	 * @param lineConsumer
	 */
	private static void logAsynchronouslyAndCloseStream(InputStream inputStream,
														String streamDescForLog,
														Consumer<String> lineConsumer,
														CppErrorStreamProcessing cppErrorStreamProcessing) {

		cppErrorStreamProcessing.register(inputStream, new ICppOneErrorStreamProcessor() {

			private BufferedReader bufferedReader;

			@Override
			public String getName() {
				return streamDescForLog;
			}

			@Override
			public void init() {
				this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			}

			@Override
			public boolean processAvailableInput() {

				// At most 100 lines are handled per call, so one chatty stream cannot hold up the
				// others on the shared processor. Returning false means "not finished yet", and
				// true means the stream ended or failed.
				for (int i = 0; i < 100; ++i) {
					final boolean ready;
					try {
						// ready() is checked before readLine so this call never blocks waiting for
						// stderr data.
						ready = bufferedReader.ready();
						if (!ready) {
							return false;
						}
					} catch (Exception ex) {
						log.warn("Problem checking if data is available on the input stream {}", streamDescForLog, ex);
						return true;
					}
					final String line;
					try {
						line = bufferedReader.readLine();
						if (null == line) {
							return true;
						}
					} catch (IOException ex) {
						return true;
					} catch (Exception ex) {
						log.warn("Problem reading line from input stream {}", streamDescForLog, ex);
						return true;
					}

					// preface each line by the stream description
					if (io.mend.analysis.utils.Configuration.getInstance().isLogClangOutputOnInfoLevel()) {
						log.info("{}: {}", streamDescForLog, line);
					} else {
						log.debug("{}: {}", streamDescForLog, line);
					}

					lineConsumer.accept(line);
				}

				return false;
			}
		});
	}

	/**
	 * This flag is guarded by the synchronized validation method, so validation runs at most once
	 * per JVM, even if the first candidate was not executable.
	 */
	private static boolean parserValidated = false;

	/**
	 * Determines the executable for the Clang-based C/C++ parser, and validates it by trying to run it.
	 *
	 * @return first the production binary in {@link #mkCppParserExeOrNull_prod()}, if not present then the development binary
	 *         in {@link #mkCppParserExeOrNull_dvl()}, otherwise null
	 */
	private static Path mkCppParserExeOrNull() {
		Path candidate = mkCppParserExeOrNull_prod();
		if (null == candidate) {
			candidate = mkCppParserExeOrNull_dvl();
		}
		if (null == candidate) {
			log.warn("Parser binary not found");
		} else {
			validateCppParserExe(candidate);
		}
		return candidate;
	}

	private static Path mkCppParserExeOrNull_prod() {
		final String envName = "MEND_SAST_CPP_PARSER_BINARY";
		final String candidate = System.getenv(envName);
		// An environment variable that is set but does not point to an executable counts as not
		// found. The development binary is then tried instead.
		if (null != candidate && Files.isExecutable(Path.of(candidate))) {
			return Path.of(candidate);
		}
		log.warn("Unable to locate Cpp parser executable via environment variable {} - candidate was '{}'", envName, candidate);
		return null;
	}

	private static Path mkCppParserExeOrNull_dvl() {
		final String lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("clang-17");
		if (null == lastDirAndExe) {
			return null;
		}
		return FileUtil.resolveInSelfOrAncestorOrNull(Path.of("CppDetection/sast-cpp-core/cpp-clang/" + lastDirAndExe));
	}

	/**
	 * Runs the parser once with "--version" and only logs diagnostic output; done at most once.
	 *
	 * @param candidate
	 */
	private static synchronized void validateCppParserExe(Path candidate) {
		if (parserValidated) {
			return;
		}
		parserValidated = true;
		if (!Files.isExecutable(candidate)) {
			log.warn("Parser binary found, but is not executable: {}", candidate);
			return;
		}
		log.info("Parser binary found, and is executable: {}", candidate);

		try {
			final String[] cmdLineArray = new String[] { candidate.toString(), "--version" };
			log.info("Validating C/C++ AST parser with command line: {}", String.join(" ", cmdLineArray));
			final Process proc = Runtime.getRuntime().exec(cmdLineArray);
			final var inputStream = proc.getInputStream();
			final var errorStream = proc.getErrorStream();
			final var emptyStdOutput = new Ptr2<>(true);
			final Consumer<String> stdOutputConsumer = line -> emptyStdOutput.set(false);
			SystemUtils.logAsynchronouslyAndCloseStream(inputStream, "stdout of C/C++ AST parser validation thread", stdOutputConsumer);
			SystemUtils.logAsynchronouslyAndCloseStream(errorStream, "stderr of C/C++ AST parser validation thread", SystemUtils.NOOP_LINE_CONSUMER);
			// Validation only logs its results. It never rejects the candidate, so a failing
			// binary is still returned and used.
			final int exitCode = proc.waitFor();
			if (0 != exitCode) {
				log.warn("Validation of C/C++ AST parser resulted in exit code {}", exitCode);
				if (emptyStdOutput.get() == true) {
					// This specific Windows exit code, together with empty stdout, is treated as a
					// missing runtime library. Any other silent failure gets the generic message.
					if (-1073741515 == exitCode && SystemUtils.isWindows()) {
						log.warn("It seems that the Microsoft Visual C++ Redistributable is missing for running the C/C++ AST parser binary. Please install it from https://learn.microsoft.com/en-us/cpp/windows/latest-supported-vc-redist.");
					} else {
						log.warn("The validation of the C/C++ AST parser produced no output and failed.");
					}
				}
			}
		} catch (IOException | InterruptedException ex) {
			log.warn("Unable to validate the C/C++ AST parser", ex);
		}
	}
}
