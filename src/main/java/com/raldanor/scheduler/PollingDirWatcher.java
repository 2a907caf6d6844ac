package com.raldanor.scheduler;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is a directory watcher implementation that handles the following events: FileCreate,
 * FileModify and FileDelete. An user of this class needs to supply a path to the directory to
 * watch and a filtering strategy as well. Then he/she needs to provide a listener that will receive
 * the events happening accordingly to the filtering strategy that has been defined at construction
 * time.
 * 
 * @see PollingDirWatcherListener
 */
public class PollingDirWatcher implements Runnable {

    /**
     * Each run() reports at most one event per file.
     */
    public enum Event {
        FileCreate,
        FileDelete,
        FileModify
    }

    private final Path path;
    private final String glob;
    private final DirectoryStream.Filter<Path> filter;
    /**
     * Last modification time in millis per watched file. It is filled at construction, so files
     * that already exist are not reported as created on the first run.
     */
    private final Map<Path, Long> dirMap = new HashMap<Path, Long>();
    /**
     * Copy-on-write lets listeners be added or removed, even from inside a handler, while an event
     * is being dispatched.
     */
    private final Set<PollingDirWatcherListener> listenerSet = new CopyOnWriteArraySet<PollingDirWatcherListener>();

    /**
     * Construct a DirWatcher object to watch the specified path. addListener method can be used
     * to specify a callback object to receive file add, delete, and modify events.
     * 
     * @param path
     *            the directory to watch
     */
    public PollingDirWatcher(Path path) {
        this(path, null, null);
    }

    /**
     * Construct a DirWatcher object to watch the specified path. addListener method can be used
     * to specify a callback object to receive file add, delete, and modify events. Only the files
     * that satisfy the specified glob pattern are considered.
     * 
     * @param path
     *            the directory to watch
     * @param glob
     *            the set of files to consider
     */
    public PollingDirWatcher(Path path, String glob) {
        this(path, glob, null);
    }

    /**
     * Construct a DirWatcher object to watch the specified path. addListener method can be used
     * to specify a callback object to receive file add, delete, and modify events. Only the files
     * accepted by the specified filter are considered.
     * 
     * @param path
     *            the directory to watch
     * @param filter
     *            accepts the files whose name is of interests
     */
    public PollingDirWatcher(Path path, DirectoryStream.Filter<Path> filter) {
        this(path, null, filter);
    }

    /**
     * Callers never pass both glob and filter. If both were set, the glob would win.
     */
    private PollingDirWatcher(Path path, String glob, DirectoryStream.Filter<Path> filter) {
        if (path == null || !Files.isDirectory(path)) {
            throw new IllegalArgumentException("Invalid directory path (" + path + ")");
        }

        this.path = path;
        this.filter = filter;
        this.glob = glob;

        try (DirectoryStream<Path> stream = getDirectoryStream(path, glob, filter)) {
            for (Path entry : stream) {
                // Subdirectories are never tracked; only plain files produce events.
                if (!Files.isDirectory(entry)) {
                    dirMap.put(entry, Files.getLastModifiedTime(entry).toMillis());
                }
            }
        } catch (DirectoryIteratorException | IOException exc) {
            // A listing failure here leaves the map partly filled or empty, so the first run may
            // report existing files as created.
            getLog().error("Error listing files from directory (" + path + ")", exc);
        }
    }

    private static DirectoryStream<Path> getDirectoryStream(Path path, String glob,
            DirectoryStream.Filter<Path> filter) throws IOException {
        if (glob != null) {
            return Files.newDirectoryStream(path, glob);
        } else if (filter != null) {
            return Files.newDirectoryStream(path, filter);
        } else {
            return Files.newDirectoryStream(path);
        }
    }

    public void addListener(PollingDirWatcherListener listener) {
        listenerSet.add(listener);
    }

    public void removeListener(PollingDirWatcherListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * A failing listener is logged and the others still get the event. An interruption is passed
     * up so run() stops at once.
     */
    private void dispatchEvent(Event event, Path path) throws InterruptedException {
        for (PollingDirWatcherListener listener : listenerSet) {
            try {
                listener.handleEvent(event, path);
            } catch (InterruptedException iex) {
                throw iex;
            } catch (Throwable t) {
                getLog().error("Error dispatching the event " + event, t);
            }
        }
    }

    @Override
    public final void run() {
        try {
            // Iterate over the set of file to detect file change
            Set<Path> checkedFiles = new HashSet<Path>();
            // Deletions are found below from the files seen here, so this set must include every
            // listed file.
            try (DirectoryStream<Path> stream = getDirectoryStream(path, glob, filter)) {
                for (Path entry : stream) {
                    if (Files.isDirectory(entry)) {
                        continue;
                    }

                    checkedFiles.add(entry);
                    long timestamp = Files.getLastModifiedTime(entry).toMillis();
                    if (!dirMap.containsKey(entry)) {
                        dirMap.put(entry, timestamp);
                        dispatchEvent(Event.FileCreate, entry);
                    } else if (dirMap.get(entry) != timestamp) {
                        dirMap.put(entry, timestamp);
                        dispatchEvent(Event.FileModify, entry);
                    }
                }
            } catch (DirectoryIteratorException | IOException exc) {
                getLog().error("Error listing files from directory (" + path + ")", exc);
                // If the directory still exists, the listing may be incomplete, so delete
                // detection is skipped to avoid reporting files that are still there. If the
                // directory is gone, every tracked file is reported as deleted.
                if (Files.isDirectory(path)) {
                    return;
                }
            }

            // Calculate the set difference to find out the delete files
            final Set<Path> dirSet = new HashSet<Path>(dirMap.keySet());
            Sets.SetView<Path> deletedFiles = Sets.difference(dirSet, checkedFiles);
            for (Path deletedFile : deletedFiles) {
                dirMap.remove(deletedFile);
                dispatchEvent(Event.FileDelete, deletedFile);
            }
        } catch (InterruptedException exc) {
            getLog().info("Watcher on path (" + path + ") has been interrupted");
        } catch (Throwable exc) {
            getLog().error("Error watching path (" + path + ")", exc);
        }
    }

    private Log getLog() {
        // Uses the runtime class, so subclasses log under their own name.
        return LogFactory.getLog(this.getClass());
    }
}
