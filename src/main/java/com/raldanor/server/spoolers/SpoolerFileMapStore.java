package com.raldanor.server.spoolers;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.hazelcast.map.MapStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpoolerFileMapStore implements MapStore<String, Spooler> {
	/**
	 * 128 * 1024 = 131072 bytes; crossing it only logs a warning on load or save, the file is
	 * still read or written.
	 */
	private static final int REPOSITORY_FILE_SIZE_THRESHOLD = 128 * 1024; // 128K
	/**
	 * Set during class initialization, so an Error thrown by findRepositoryDir makes the class
	 * fail to initialize and no store can be built.
	 */
	private static final File repositoryDir = findRepositoryDir();

	/**
	 * Filled only by the constructor; store and delete write to disk and leave this cache
	 * untouched.
	 */
	private final Map<String, Spooler> spoolers = new ConcurrentHashMap<>();

	public SpoolerFileMapStore() {


		// Keyed by URI, so if two files hold the same URI the one loaded later replaces the
		// earlier.
		for (final Spooler spooler : findAndLoadSpoolers(repositoryDir)) {
			spoolers.put(spooler.getURI(), spooler);
		}
		
		getLog().info("Loaded ("+spoolers.size()+") spoolers.");

	}

	private static File findRepositoryDir() {
		final File repositoryDir = Utils.getRepositoryDir();
		// mkdirs also creates missing parents; the Error is thrown only when the directory is
		// absent and cannot be created.
		if (!repositoryDir.exists()) {
			if (!repositoryDir.mkdirs()) {
				final String message = "EF Portal couldn't create repository in ("
						+ repositoryDir.getAbsolutePath() + ")";

				getLog().fatalError(message);
				throw new Error(message);
			}
		}
		return repositoryDir;
	}

	private static File getRepositoryDir() {
		return repositoryDir;
	}

	/**
	 * Parses the repository contents, converts it into {@link Spooler}s'
	 * instances
	 * 
	 * @param repositoryDir
	 */
	protected static List<Spooler> findAndLoadSpoolers(File repositoryDir) {

		DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();

		File[] files = scanner.scan(repositoryDir);

		if (getLog().isInfoEnabled()) {
			getLog().info("Found (" + files.length + ") spooler repository files, from directory ("
					+ repositoryDir + ")");
		}

		long t = System.currentTimeMillis();

		List<Spooler> spoolers = loadSpoolers(files);

		if (getLog().isDebugEnabled()) {
			getLog().debug("Loaded (" + files.length + ") repository files in ("
					+ (System.currentTimeMillis() - t) + ") ms");
		}

		return spoolers;
	}

	protected static List<Spooler> loadSpoolers(File[] files) {

		List<Spooler> spoolers = new ArrayList<>();

		for (int i = 0; i < files.length; i++) {

			final File file = files[i];

			// Logs progress at files 0, 100, 200 and so on, not for every file.
			if (i % 100 == 0) {

				getLog().debug(
						"Loading spooler " + i + " of " + files.length + " - spooler file (" + file
								+ ")");
			}

			try {

				spoolers.add(createSpooler(file));

			} catch (final IOException io) {
				if (getLog().isWarnEnabled()) {
					getLog().warn("Failed to load repository file (" + file + ")", io);
				}
				// An unreadable file such as "a/b" is renamed to "a/b.FAILED"; a
				// ClassNotFoundException or any other exception only logs and leaves the file in
				// place.
				if (!file.renameTo(new File(file.getAbsolutePath() + ".FAILED"))) {
					if (getLog().isWarnEnabled()) {
						getLog().warn("Failed to rename file (" + file + ")");
					}
				}
			} catch (ClassNotFoundException cnfe) {
				if (getLog().isWarnEnabled()) {
					getLog().warn("failed to load file (" + file + ")", cnfe);
				}
			} catch (Exception e) {
				if (getLog().isWarnEnabled()) {
					getLog().warn("failed to load file (" + file + ")", e);
				}
			}
		}

		return spoolers;
	}

	protected static Spooler createSpooler(File file) throws IOException, ClassNotFoundException {

		// try-with-resources closes the stream, and with it the file, even when the factory
		// throws.
		try (ObjectInputStream ois = new SpoolerObjectInputStream(new FileInputStream(file))) {

			final Spooler spooler = getSpoolerFactory().create(ois);

			if (getLog().isDebugEnabled()) {
				getLog().debug("Loaded spooler (" + spooler + ")");
			}

			if (file.length() >= REPOSITORY_FILE_SIZE_THRESHOLD) {
				getLog().warn(
						"Repository file (" + file.getAbsolutePath() + ") of size ("
								+ file.length() + ") for spooler (" + spooler
								+ "), exceeded size threshold (" + REPOSITORY_FILE_SIZE_THRESHOLD
								+ ")");
			}

			return spooler;
		}
	}

	private static SpoolerFactory getSpoolerFactory() {
		return Utils.locate(SpoolerFactory.class);
	}

	/**
	 * Adds/ replaces the spooler to/ in the underlying repository.
	 * 
	 * @param spooler
	 */
	protected static void writeRepositoryEntry(final Spooler spooler) {
		// A null spooler, or one with ttl zero or below, is never written, so store skips it
		// without any message.
		if (spooler != null && spooler.ttl() > 0) {
			saveSpoolerData(spooler);
		}
	}

	protected static void saveSpoolerData(Spooler spooler) {

		final File file = getSpoolerFile(spooler);

		checkAndCreatePath(file);

		// FileOutputStream truncates an existing file, so saving replaces the previous entry for
		// the same path.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {

			spooler.save(out);

			if (getLog().isDebugEnabled()) {
				getLog().debug("Saved spooler (" + spooler + ") to file (" + file + ")");
			}

			if (file.length() >= REPOSITORY_FILE_SIZE_THRESHOLD && getLog().isWarnEnabled()) {
				getLog().warn(
						"Repository file (" + file.getAbsolutePath() + ") of size ("
								+ file.length() + ") for spooler (" + spooler
								+ "), exceeded size threshold (" + REPOSITORY_FILE_SIZE_THRESHOLD
								+ ")");
			}

		} catch (final IOException io) {

			getLog().warn("Error saving data for spooler (" + spooler.getURI() + ")", io);
			// Removes the partly written file, so a later scan does not pick up a truncated entry.
			if (!file.delete()) {
				if (getLog().isWarnEnabled()) {
					getLog().warn(String.format("Couldn't delete spooler file (%s)", file));
				}
			}
		}
	}

	private static File getSpoolerFile(Spooler spooler) {
	
		final String spool = spooler.getBaseDir();
		String subPath = spooler.getWorkingDirectory().getAbsolutePath();

		// Assumes the working directory lies under the base dir: base "/spool" and working dir
		// "/spool/u/abc" give "u/abc" inside the repository.
		subPath = subPath.substring(spool.length() + 1);
		return new File(getRepositoryDir(), subPath);
	}

	private static File getSpoolerFile(String spoolerUri) {
		final File spoolerDirFile = new File(spoolerUri.substring("spooler://"
				.length()));
		final String spoolerSubPath = spoolerDirFile.getParentFile().getName() + File.separator
				+ spoolerDirFile.getName();
		return new File(getRepositoryDir(), spoolerSubPath);
	}

	private static void checkAndCreatePath(File file) {
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				getLog().error("Unable to create dir (" + file.getParentFile() + ")");
			}
		}
	}

	
	/**
	 * Returns true when the file was deleted or did not exist, false only when delete fails;
	 * delete ignores this result.
	 */
	private boolean deleteRepositoryFile(final String spoolerUri) {

		boolean erased = false;

		final File file = getSpoolerFile(spoolerUri);

		if (file.exists()) {

			if (file.delete()) {

				if (getLog().isInfoEnabled()) {

					getLog().info("Repository file deleted (" + file.getAbsolutePath() + ")");
				}
				erased = true;

			} else if (getLog().isWarnEnabled()) {

				getLog().warn("Couldn't delete file (" + file.getAbsolutePath() + ")");
			}

		} else {

			getLog().debug("Spooler repository file (" + file.getAbsolutePath() + ") doesn't exist");
			erased = true;
		}

		return erased;
	}
	
	
	@Override
	public Spooler load(String key) {
		getLog().debug("Called with key (" + key + ")");
		return null;
	}

	@Override
	public Map<String, Spooler> loadAll(Collection<String> keys) {

		Map<String, Spooler> spoolerMap = new HashMap<String, Spooler>();

		for (String key : keys) {
			// A key absent from the cache is mapped to null.
			spoolerMap.put(key, spoolers.get(key));
		}

		return spoolerMap;
	}

	@Override
	public Set<String> loadAllKeys() {
		// Returns the live key view of the concurrent map, not a copy.
		return spoolers.keySet();
	}

	@Override
	public void store(String key, Spooler value) {

		// The key is ignored; the file path comes from the spooler itself.
		writeRepositoryEntry(value);
	}

	@Override
	public void storeAll(Map<String, Spooler> map) {

		for (Spooler spooler : map.values()) {

			writeRepositoryEntry(spooler);
		}
	}

	@Override
	public void delete(String key) {
		deleteRepositoryFile(key);
	}

	@Override
	public void deleteAll(Collection<String> keys) {
		for (String key : keys) {
			delete(key);
		}
	}
	
	protected static Log getLog() {
		// Looks up the logger on every call instead of caching it in a field.
		return LogFactory.getLog(SpoolerFileMapStore.class);
	}
}
