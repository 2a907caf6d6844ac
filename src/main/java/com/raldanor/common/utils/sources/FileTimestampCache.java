/*
 * Caches file last-modified timestamps in a Guava LoadingCache keyed by absolute, normalized path,
 * and keeps the entries fresh with one WatchService per file system. On a cache miss, the loader
 * registers the file's directory with that file system's event manager. The manager's background
 * thread then refreshes the cached entries for a changed path and its directory, and drops every
 * entry of a directory whose watch key became invalid. Expiry times and the size limit are read
 * once in the constructor, and a write expiry of zero or less bypasses both the cache and the
 * watchers. A missing file reports -1.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class FileTimestampCache {

    private static final String CACHE_EXPIRE_WRITE_PROPERTY =
            "ef.file.watcher.cache.expire.after.write";

    private static final String CACHE_EXPIRE_ACCESS_PROPERTY =
            "ef.file.watcher.cache.expire.after.access";

    private static final String CACHE_MAX_SIZE_PROPERTY =
            "ef.file.watcher.cache.max.size";

    /**
     * Passed as defaults to Utils.getIntProperty. The write expiry caps how stale an entry can get
     * when events are missed, and the access expiry evicts entries nobody asks for.
     */
    private static final int DEFAULT_CACHE_EXPIRE_WRITE_SECONDS = 60;
    private static final int DEFAULT_CACHE_EXPIRE_ACCESS_SECONDS = 10;
    private static final int DEFAULT_CACHE_MAX_SIZE = 1000;

    private final int writeExpirationSeconds;
    private final int accessExpirationSeconds;
    private final int maxCacheSize;

    /**
     * Eagerly created, so the properties are read once, when the class is initialized.
     */
    private static final FileTimestampCache instance = new FileTimestampCache();
    /**
     * Holds one manager per FileSystem. Entries are only added while holding this map's monitor.
     */
    private final Map<FileSystem, FileSystemEventManager> fileSystemEventManagerMap = new HashMap<>();
    private final LoadingCache<Path, CachedFileInfo> fileCache;

    /**
     * Holds one cached timestamp. It is built on every load and refresh, so it never changes after
     * construction.
     */
    private static class CachedFileInfo {
        final long lastModified;

        public CachedFileInfo(File file) {
            final long lastModified = file.lastModified();
            // File.lastModified returns 0 for a missing file or on an I/O error. Mapping that to
            // -1 gives exists() and getTimestamp the value they treat as absent.
            if (lastModified == 0) {
                /* Here we set a "not existing" value just in case that the
                 * file does not exist anymore.
                 */
                this.lastModified = -1;
            } else {
                this.lastModified = lastModified;
            }
        }
    }

    /**
     * Owns one WatchService and its watcher thread for one file system. directoryFilesMap maps
     * each watched directory to the cached paths inside it.
     */
    private static class FileSystemEventManager {
        private final com.google.common.collect.SetMultimap<Path, Path> directoryFilesMap =
                Multimaps.synchronizedSetMultimap(HashMultimap.create());
        /**
         * Field initializers run before the constructor body, so service is assigned before
         * thread.start(), and the lambda reads it only after that.
         */
        private final Thread thread = createWatchThread();
        private final LoadingCache<Path, CachedFileInfo> fileCache;
        private final WatchService service;

        FileSystemEventManager(FileSystem fileSystem, LoadingCache<Path, CachedFileInfo> fileCache) {
            this.fileCache = fileCache;
            try {
                this.service = fileSystem.newWatchService();
                thread.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void register(Path file) throws IOException {
            // A directory is watched itself, and a file through its parent. A root path has no
            // parent, so it is cached but never watched.
            final Path directory = (Files.isDirectory(file)) ? file : file.getParent();
            if (directory != null) {
                // Each directory is registered only once. For example, loading /a/x.txt and then
                // /a/y.txt registers /a once and stores both paths under it.
                if (!directoryFilesMap.containsKey(directory)) {
                    directory.register(
                            service,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                }
                directoryFilesMap.put(directory, file);
            }
        }

        private Thread createWatchThread() {
            return new Thread(() -> {
                WatchKey key;
                try {
                    while (true) {
                        // take blocks until a key is signalled. Once the service is closed it
                        // throws ClosedWatchServiceException, which ends the loop.
                        key = service.take();
                        if (key == null) {
                            continue;
                        }
                        final Path parent = (Path) key.watchable();
                        // An invalid key means the directory can no longer be watched.
                        // Invalidating its files forces the next get to reload them, and that
                        // reload registers the directory again.
                        if (!key.isValid()) {
                            fileCache.invalidateAll(directoryFilesMap.removeAll(parent));
                            continue;
                        }
                        for (final WatchEvent<?> event : key.pollEvents()) {
                            final Path relative = (Path) event.context();
                            // Event contexts are relative to the watched directory. Resolving one
                            // against the registered directory rebuilds the same absolute form
                            // that is used as the cache key.
                            final Path p = parent.resolve(relative);
                            // Only entries already present are refreshed, so events for other
                            // files in the directory do not load new entries.
                            if(fileCache.getIfPresent(p) != null) {
                                fileCache.refresh(p);
                            }
                            // A cached directory's own timestamp changes when entries are created
                            // or deleted inside it.
                            if(fileCache.getIfPresent(parent) != null) {
                                fileCache.refresh(parent);
                            }
                        }
                        // Without reset the key stays signalled and delivers no further events for
                        // this directory.
                        key.reset();
                    }
                } catch (final ClosedWatchServiceException e) {
                    // The watch service is already closed
                } catch (final InterruptedException e) {
                    // Interruption, for example from close(), shuts the service down before the
                    // thread exits.
                    try {
                        service.close();
                    } catch (final IOException e1) {
                        // noop
                    }
                }
            });
        }

        /**
         * Closing the service first makes take() throw, and the interrupt is a fallback when
         * closing fails.
         */
        void close() {
            try {
                service.close();
            } catch (IOException e) {
                getLog().warn(String.format(
                        "Unable to close the WatchService %s, but thread will be interrupted anyway",
                        service), e);
            }
            thread.interrupt();
        }

        private Log getLog() {
            return LogFactory.getLog(getClass());
        }

        /**
         * Returns the live synchronized multimap, which stats() reads to count the watched
         * directories.
         */
        public SetMultimap<Path, Path> getDirectoryFilesMap() {
            return directoryFilesMap;
        }
    }


    private FileTimestampCache() {
        this.writeExpirationSeconds = Utils.getIntProperty(
                CACHE_EXPIRE_WRITE_PROPERTY, DEFAULT_CACHE_EXPIRE_WRITE_SECONDS);
        this.accessExpirationSeconds = Utils.getIntProperty(
                CACHE_EXPIRE_ACCESS_PROPERTY, DEFAULT_CACHE_EXPIRE_ACCESS_SECONDS);
        int cacheSize = Utils.getIntProperty(CACHE_MAX_SIZE_PROPERTY, DEFAULT_CACHE_MAX_SIZE);
        // A negative size falls back to the default. Zero is kept, and Guava then evicts each
        // entry right after it loads.
        this.maxCacheSize = (cacheSize < 0) ? DEFAULT_CACHE_MAX_SIZE : cacheSize;
        fileCache = createFileCache();
    }

    public boolean exists(final File file) {
        // -1 is the sentinel getTimestamp returns for a missing file.
        return getTimestamp(file) != -1;
    }

    public long getTimestamp(final File file) {
        // With caching disabled, the timestamp is read directly and an unreadable file reports -1.
        if (writeExpirationSeconds <= 0) {
            if (file.canRead()) {
                return file.lastModified();
            }
        } else {
            try {
                // Normalizing makes equivalent paths share one entry. For example, a/../b.txt and
                // b.txt, resolved from the same working directory, both map to one absolute key.
                return fileCache.get(file.toPath().toAbsolutePath().normalize()).lastModified;
            } catch (ExecutionException e) {
                // noop
            }
        }
        return -1;
    }

    public String stats() {
        // cleanUp applies pending evictions, so the size reported below counts only live entries.
        fileCache.cleanUp();
        StringBuilder result = new StringBuilder();
        result.append("FileSystems: ").append(fileSystemEventManagerMap.size()).append("\n");
        for (Entry<FileSystem, FileSystemEventManager> entry : fileSystemEventManagerMap.entrySet()) {
            result.append("  ").append(entry.getKey())
                    .append(": ").append(entry.getValue().getDirectoryFilesMap().keySet().size())
                    .append(" directories registered\n");
        }
        result.append("Files      : ").append(fileCache.size()).append(" ").append(fileCache.stats()).append("\n");
        return result.toString();
    }

    public void close() {
        // Closes each manager's service and thread while holding the same lock that guards manager
        // creation.
        synchronized (fileSystemEventManagerMap) {
            Collection<Entry<FileSystem, FileSystemEventManager>> values = fileSystemEventManagerMap.entrySet();
            for (Entry<FileSystem, FileSystemEventManager> entry : values) {
                entry.getValue().close();
            }
        }
        fileCache.invalidateAll();
    }

    /**
     * Double-checked creation ensures at most one manager, and so at most one watcher thread, per
     * FileSystem.
     */
    private FileSystemEventManager getFileSystemEventManager(FileSystem fileSystem) {
        if (!fileSystemEventManagerMap.containsKey(fileSystem)) {
            synchronized (fileSystemEventManagerMap) {
                if (!fileSystemEventManagerMap.containsKey(fileSystem)) {
                    fileSystemEventManagerMap.put(fileSystem,
                            new FileSystemEventManager(fileSystem, fileCache));
                }
            }
        }
        return fileSystemEventManagerMap.get(fileSystem);
    }

    private LoadingCache<Path, CachedFileInfo> createFileCache() {
        final CacheLoader<Path, CachedFileInfo> cacheLoader = new CacheLoader<Path, CachedFileInfo>() {
            @NonNull
            @Override
            public CachedFileInfo load(@NonNull Path file) {
                // Watching is skipped when write expiry is disabled. A failed registration still
                // leaves a timestamp, which is kept fresh only by expiry.
                if (writeExpirationSeconds > 0) {
                    try {
                        getFileSystemEventManager(file.getFileSystem()).register(file);
                    } catch (ClosedWatchServiceException | IOException e) {
                        // The file cannot be watched; its timestamp is read anyway
                    }
                }
                return new CachedFileInfo(file.toFile());
            }
        };

        final CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder()
                .maximumSize(maxCacheSize);
        // Each expiry is only set when its value is positive, so zero or less leaves that limit
        // off.
        if (accessExpirationSeconds > 0) {
            cacheBuilder.expireAfterAccess(accessExpirationSeconds, TimeUnit.SECONDS);
        }
        if (writeExpirationSeconds > 0) {
            cacheBuilder.expireAfterWrite(writeExpirationSeconds, TimeUnit.SECONDS);
        }
        return cacheBuilder.build(cacheLoader);
    }

    public static FileTimestampCache getInstance() {
        return instance;
    }

}
