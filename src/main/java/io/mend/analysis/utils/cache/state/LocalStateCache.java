/*
 * Hands out per-thread, per-name state caches backed by an ehcache, reusing an existing cache when
 * it is still available and otherwise building a new one. On reuse the cache is cleared, and
 * shouldCacheBeClosed decides whether its backing files are also closed and the instance replaced.
 * On Windows that decision reads the capacity of the drive holding the configured cache directory
 * and compares it with the configured byte and percent thresholds. logStateCacheDataIfNeeded logs
 * the same figures when capacity checking fails.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.solver.impl.dto.CacheStateIndex;
import io.mend.analysis.utils.Configuration;
import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalStateCache extends StateCacheImpl {

    /**
     * Evaluated once at class load, so the platform check is not repeated on every call.
     */
    private final static boolean isNotWindows = !SystemUtils.isWindows();
    /**
     * Each thread gets its own name-to-cache map, so a cache instance is never handed to another
     * thread through this factory.
     */
    private static final ThreadLocal<Map<String, LocalStateCache>> threadLocalCacheNameToCache = new ThreadLocal<>();

    public static LocalStateCache getOrCreateForCurrentThread(String cacheName, Runnable heapEvictionCallback) {
        var cacheNameToCache = threadLocalCacheNameToCache.get();

        if (null == cacheNameToCache) {
            cacheNameToCache = new HashMap<>();
            threadLocalCacheNameToCache.set(cacheNameToCache);
        }

        LocalStateCache result = cacheNameToCache.get(cacheName);

        // A missing entry, or one whose ehcache reports unavailable, is replaced outright without
        // clearing or closing.
        if (null == result || !result.ehCache.isAvailable()) {
            result = new LocalStateCache(cacheName, heapEvictionCallback);
            cacheNameToCache.put(cacheName, result);
        } else {
            // The reused cache is emptied before the close decision, so callers always start from
            // an empty state whether or not it is replaced.
            result.clear();
            if (shouldCacheBeClosed()) {
                try {
                    result.ehCache.close();
                } catch (IOException e) {
                    // A failed close is only logged; the entry is still swapped for a fresh
                    // instance below.
                    log.warn("Failed to close cache named: {}", cacheName, e);
                }

                // Outside Windows this branch always runs, so every reuse there yields a new
                // instance under the same name.
                result = new LocalStateCache(cacheName, heapEvictionCallback);
                cacheNameToCache.put(cacheName, result);
            }
        }

        return result;
    }

    /*
    * This function checks if state cache local files should be closed and then be created again.
    * State cache implemented by ehcache.
    * Outside Windows the cache is always closed; on Windows only when the drive holding the cache dir runs low on space. */
    public static boolean shouldCacheBeClosed() {
        if (isNotWindows) {
            return true;
        }

        boolean result = false;
        Path cachePath = Path.of(Configuration.getInstance().getCacheDir());
        Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();
        for (Path rootDir : rootDirs) {
            // Only the first root that contains the cache path is examined; the break below stops
            // the loop even if the check throws.
            if (cachePath.startsWith(rootDir)) {
                try {
                    FileStore fileStore = Files.getFileStore(rootDir);
                    long totalSpace = fileStore.getTotalSpace();
                    long usableSpace = fileStore.getUsableSpace();
                    // Integer division truncates: 15 GB usable of 200 GB gives 7, not 7.5. A total
                    // of zero throws ArithmeticException, which the catch below turns into a false
                    // result.
                    long usablePercent = usableSpace * 100 / totalSpace;
                    long thresholdSizeBytes = Configuration.getInstance().getCacheCloseOnLowDiskThresholdBytes();
                    long thresholdPercent = Configuration.getInstance().getCacheCloseOnLowDiskThresholdPercent();
                    // Either threshold alone is enough, e.g. 7 percent against a 10 percent
                    // threshold closes the cache even with plenty of bytes free.
                    if (usableSpace < thresholdSizeBytes || usablePercent < thresholdPercent) {
                        log.info("Cache will be closed due to low disk space. A new cache file will be created instead. Drive:{}", rootDir);
                        log.info("Total space: {} bytes", totalSpace);
                        log.info("Usable space: {} bytes", usableSpace);
                        log.info("Usable percent: {}%", usablePercent);
                        log.info("Threshold size: {} bytes", thresholdSizeBytes);
                        log.info("Threshold percent: {}%", thresholdPercent);
                        result = true;
                    }
                } catch (Exception ex) {
                    // On failure the cache is kept (result stays false) and the raw figures are
                    // logged where they can still be read.
                    logStateCacheDataIfNeeded();
                    log.error("Problem determining disk capacity for root dir {}. Cache file will not be deleted", rootDir, ex);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing outside Windows or when no cache directory is configured; otherwise logs each
     * capacity figure as soon as it is read, so a later failure still leaves the earlier ones in
     * the log.
     */
    public static void logStateCacheDataIfNeeded() {
        if (isNotWindows) {
            return;
        }
        if (Configuration.getInstance().getCacheDir() == null)
            return;
        Path cachePath = Path.of(Configuration.getInstance().getCacheDir());
        Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();
        for (Path rootDir : rootDirs) {
            if (cachePath.startsWith(rootDir)) {
                try {
                    FileStore fileStore = Files.getFileStore(rootDir);
                    long totalSpace = fileStore.getTotalSpace();
                    log.info("totalSpace: {}", totalSpace);
                    long usableSpace = fileStore.getUsableSpace();
                    log.info("usableSpace: {}", usableSpace);
                    long usablePercent = usableSpace * 100 / totalSpace;
                    log.info("usablePercent: {}", usablePercent);
                    long thresholdSizeBytes = Configuration.getInstance().getCacheCloseOnLowDiskThresholdBytes();
                    log.info("thresholdSizeBytes: {}", thresholdSizeBytes);
                    long thresholdPercent = Configuration.getInstance().getCacheCloseOnLowDiskThresholdPercent();
                    log.info("thresholdPercent: {}", thresholdPercent);
                } catch (Exception ex) {
                    log.error("Problem determining disk capacity for root dir {}. Cache file will not be deleted", rootDir, ex);
                }
                break;
            }
        }
    }

    public LocalStateCache(String baseCacheName, Runnable heapEvictionCallback) {
        super(baseCacheName, heapEvictionCallback);
    }

    /**
     * Marks caches from this class as the LOCAL kind of cache state.
     */
    @Override
    protected CacheStateIndex.CacheStateType getCacheType() {
        return CacheStateIndex.CacheStateType.LOCAL;
    }
}
