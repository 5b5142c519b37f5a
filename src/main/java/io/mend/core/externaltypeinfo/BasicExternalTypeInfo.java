/*
 * Looks up external type information stored as JSON rows keyed by fully qualified name in
 * per-language database directories. The constructor keeps each data source's language-named db
 * subdirectory when present and logs the rest; per-name lookups try these directories in order and
 * use the rows of the first one that has any. mkObjects parses those rows with Gson into the
 * requested class, merging a row into earlier results that implement IMerger, and remembers
 * non-empty results in objectCache and misses in fqnNotAvailable so repeat lookups skip the
 * database. mkAllKeyFqns instead gathers names from every directory and keeps the sorted set for
 * the instance's lifetime.
 */
package io.mend.core.externaltypeinfo;

import com.google.gson.Gson;

import io.mend.core.Language;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.file.FileUtil;
import io.mend.core.util.SoftCache;
import io.mend.core.util.StringCanonifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicExternalTypeInfo {

	/**
	 * Throws NullPointerException when no ExternalTypeInformation directory is found; the
	 * lowercased constant name picks the subdirectory, e.g. Java gives
	 * external-type-information-java.
	 */
	public static BasicExternalTypeInfo mkForTest(Language language) {
		// Uses the language-specific subset found in the working directory or one of its ancestors.
		return new BasicExternalTypeInfo(language, List.of(
			Objects.requireNonNull(FileUtil.resolveInSelfOrAncestorOrNull(Path.of("ExternalTypeInformation"))
				.resolve("external-type-information-" + language.name().toLowerCase())
			)
		));
	}

	/**
	 * Each lookup creates a fresh instance and closes it through try-with-resources, so no
	 * connection outlives one call.
	 */
	public static record DbAccess(
		Connection conn,
		PreparedStatement selectDataForFqnStmt, // Column JSON
		PreparedStatement selectAllFqnsStatement // Column FQN
	) implements AutoCloseable {
		@Override
		public void close() throws SQLException {
			// Closing the connection closes its statements too.
			conn.close();
		}
	}

	private static final Gson GSON = new Gson();

	/**
	 * Keyed by FQN alone, not by the requested class, so a cached list holds objects of whichever
	 * class the first successful lookup asked for.
	 */
	private final SoftCache<String, Object> objectCache = new SoftCache<>();
	/**
	 * Guarded by synchronizing on the set itself and never cleared; it also records names whose
	 * query threw, because that path yields an empty list too.
	 */
	private final Set<String> fqnNotAvailable = new HashSet<>();

	private final List<Path> dbDirectories = new LinkedList<>();
	/**
	 * Null until the first mkAllKeyFqns call, which fills it under the instance lock.
	 */
	private TreeSet<String> allKeyFqnsCache;

	/**
	 * A source counts only if it is a directory holding a subdirectory named after the constant
	 * with a db directory inside, e.g. <source>/Java/db.
	 */
	public BasicExternalTypeInfo(Language language, List<Path> dataSources) {
		for (Path path : dataSources) {
			if (Files.isDirectory(path)) {
				Path langDir = path.resolve(language.toString());
				if (Files.isDirectory(langDir)) {
					boolean success = false;
					Path dbDir = langDir.resolve("db");
					if (Files.isDirectory(dbDir)) {
						dbDirectories.add(dbDir);
						success = true;
					}
					if (success) {
						continue;
					}
				}
			}
			// Reached for every source without that db directory, because the continue above runs
			// only on success.
			log.warn("Path not usable for language {} - skipping: {}", language, path);
		}
	}

	public boolean isEmpty() {
		return dbDirectories.isEmpty();
	}
	
	/**
	 * Parses and caches the rows just to test existence; a miss is remembered like any other.
	 */
	public <T> boolean isPresent(String fqn, Class<T> clazz) {
		return null != mkFirstObjectOrNull(fqn, clazz);
	}

	public <T> T mkFirstObjectOrNull(String fqn, Class<T> clazz) {
		List<T> objects = mkObjects(fqn, clazz);
		return objects.isEmpty() ? null : objects.get(0);
	}

	public <T> List<T> mkObjects(String fqn, Class<T> clazz) {
		// Known misses return here before the cache or database is touched.
		synchronized (fqnNotAvailable) {
			if (fqnNotAvailable.contains(fqn))
				return List.of();
		}
		Object cachedResult = objectCache.getOrNull(fqn);
		if (null != cachedResult) {
			@SuppressWarnings("unchecked")
			List<T> results = (List<T>) cachedResult;
			return results;
		}

		// Only non-empty results are cached, so objectCache never holds an empty list.
		List<T> results = mkJsonInfos_noCache(fqn, clazz);
		if (results.isEmpty()) {
			synchronized (fqnNotAvailable) {
				fqnNotAvailable.add(fqn);
			}
			return List.of();
		}

		objectCache.put(fqn, results);
		return results;
	}

	private <T> List<T> mkJsonInfos_noCache(String fqn, Class<T> clazz) {
		LinkedList<T> ret = new LinkedList<>();
		// Each stream is closed by the outer try; a row that fails to parse is logged and skipped
		// while the other rows are still used.
		for (InputStream is : mkInputStreamsOrEmpty(fqn)) {
			try (is) {
				try (BufferedReader rdr = new BufferedReader(new InputStreamReader(is))) {
					T jsonInfo = GSON.fromJson(rdr, clazz);
					boolean done = false;
					// The new object is offered to every earlier mergeable result, not just the
					// first one that accepts it, and is appended only if none accepts.
					for (T inRet : ret) {
						if (inRet instanceof IMerger merger) {
							if (merger.isMergeable(jsonInfo)) {
								merger.merge(jsonInfo);
								done = true;
							}
						}
					}
					if (!done) {
						ret.add(jsonInfo);
					}
				} catch (Exception ex) {
					log.error("Problem parsing external type JSON for {}", fqn, ex);
				}
			} catch (IOException ex) {
				log.warn("Problem closing input stream of JSON for {}", fqn, ex);
			}
		}
		return ret;
	}

	private List<InputStream> mkInputStreamsOrEmpty(String typeFqn) {
		Path rootDirOrArchive = null;
		try {
			// Directories are tried in constructor order; an exception in one skips all later
			// directories and returns an empty list.
			for (Path dbDir : dbDirectories) {
				rootDirOrArchive = dbDir;
				List<InputStream> oneList = mkInputStreamsOrEmptyFromDb(dbDir, typeFqn);
				if (!oneList.isEmpty()) {
					// We use the first info found and do not merge infos from different entries for the same FQN!
					return oneList;
				}
			}
		} catch(Exception ex) {
			log.warn("Problem getting input stream of {} in {}", typeFqn, rootDirOrArchive, ex);
		}
		return List.of();
	}

	/**
	 * Opens a new connection and statements on every call, and closes them before returning; the
	 * rows' JSON is read into memory while the connection is open.
	 */
	private List<InputStream> mkInputStreamsOrEmptyFromDb(Path dbDirectory, String fqn) throws Exception {
		try (DbAccess dbAccess = createDbAccess(dbDirectory)) {
			PreparedStatement selectDataForFqnStmt = dbAccess.selectDataForFqnStmt;
			ArrayList<InputStream> ret = new ArrayList<>();
			selectDataForFqnStmt.setString(1, fqn);
			try (ResultSet rs = selectDataForFqnStmt.executeQuery()) {
				while (rs.next()) {
					ret.add(new ByteArrayInputStream(rs.getBinaryStream("json").readAllBytes()));
				}
			}
			return ret; // may be empty or have more than one element
		}
	}

	/**
	 * Merges names from all directories into a sorted set of canonified strings; a failure stops
	 * at that directory, and the partial set gathered so far is still cached and returned on later
	 * calls.
	 */
	public synchronized TreeSet<String> mkAllKeyFqns() {
		if (null != allKeyFqnsCache) {
			return allKeyFqnsCache;
		}
		allKeyFqnsCache = new TreeSet<>();
		Path rootDirOrArchive = null;
		try {
			for (Path dbDir : dbDirectories) {
				rootDirOrArchive = dbDir;
				try (DbAccess dbAccess = createDbAccess(dbDir); ResultSet rs = dbAccess.selectAllFqnsStatement.executeQuery()) {
					while (rs.next()) {
						allKeyFqnsCache.add(StringCanonifier.get(rs.getString("fqn")));
					}
				}
			}
		} catch (Exception ex) {
			log.warn("Problem getting all fqns for db in {}", rootDirOrArchive, ex);
		}
		return allKeyFqnsCache;
	}

	private DbAccess createDbAccess(Path dbDirectory) throws Exception {
		Connection conn = Db.mkReadOnlyConnection(dbDirectory);
		return new DbAccess(
			conn,
			conn.prepareStatement("SELECT json FROM Json WHERE fqn = ?"),
			conn.prepareStatement("SELECT fqn FROM Json")
		);
	}

	/**
	 * Reads rows directly, bypassing both caches, and returns the first row with at least one
	 * byte; unreadable or empty rows are skipped, and null means none qualified.
	 */
	public byte[] mkByteArrayForFqnOrNull(String fqn) {
		List<InputStream> inputStreams = mkInputStreamsOrEmpty(fqn);
		for(InputStream is : inputStreams) {
			byte[] result;
			try {
				result = is.readAllBytes();
			} catch (Exception ex) {
				log.warn("Unable to read an input stream for '{}'", fqn, ex);
				continue;
			}
			if (0 != result.length) {
				return result;
			}
		}
		return null;
	}

	public InputStream mkInputStreamForFqnOrNull(String fqn) {
		// Only the first row's stream is returned; any further rows found for the FQN are dropped.
		for(InputStream is : mkInputStreamsOrEmpty(fqn)) {
			return is;
		}
		return null;
	}
}
