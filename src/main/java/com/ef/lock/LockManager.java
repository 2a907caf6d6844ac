package com.ef.lock;

import com.ef.EfUtils;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * <p>Manages the locks by a plugin.</p>
 * <p>Files are used as locking mechanism.<br/>
 * Each lock has an <code>owner</code> and a <code>id</code>.</p>
 * <p>All the lock files are in a <code>lockFolder</code>, files in this folder
 * with a different extension are ignored.<br/>
 * Lock files have the following format: <code>owner-id-date.lock</code><br/>
 * Where:<br/>
 * - <code>owner</code> is the id of the service that owns the lock. Owners
 * can contain just alphanumeric characthers and the dash.<br/>
 * - <code>id</code> is the id of the lock within the service. Service ids can
 * contain just alphanumeric characthers and the dash.<br/>
 * - <code>date</code> is the localized date time when the lock was written in
 * the format "yyyyMMdd-HHmmss"<br/>
 * </p>
 */
public class LockManager {

	public final static String LOCK_NAME_SEPARATOR = "-";

	public final static String LOCK_FILE_EXT = ".lock";

	private final static String GUARD_FILE = ".guard";

	/**
	 * Returns a default lock folder
	 *
	 * @param efDataRoot EF applications data root
	 * @param pluginName plugin name to lock
	 *
	 * @return the default lock folder
	 */
	public static String getDefaultLockFolder(final String efDataRoot, final String pluginName) {
		return efDataRoot + File.separator + "plugins" + File.separator + pluginName + File.separator + ".locks";
	}
	
	/**
	 * Default expiration time in seconds
	 */
	public final static int DEFAULT_LOCK_EXPIRATION_TIME = 60;

	private static class LockFileFilter implements FileFilter {

		@Override
		public boolean accept(final File file) {
			return file.isFile() && file.getName().toLowerCase().endsWith(LOCK_FILE_EXT);
		}

	}

	private final String lockFolder;
	private final Log log;
	private final int expirationTime;
	private final LockFileFilter lockFileFilter;

	/**
	 * Instantiates the lock manager and creates the lock folder if it doesn't exist.
	 * Locks expire according to the default expiration time {@link #DEFAULT_LOCK_EXPIRATION_TIME}
	 *
	 * @param lockFolder the folder containing the lock files
	 * @param log the logger object
	 */
	public LockManager(final String lockFolder, final Log log) {
		this(lockFolder, log, DEFAULT_LOCK_EXPIRATION_TIME);
	}

	/**
	 * Instantiates the lock manager and creates the lock folder if it doesn't exist
	 *
	 * @param lockFolder the folder containing the lock files
	 * @param log the logger object
	 * @param expirationTime the expiration time in seconds
	 *
	 */
	public LockManager(final String lockFolder, final Log log, final int expirationTime) {
		this.lockFolder = lockFolder;
		this.log = log;
		this.expirationTime = expirationTime;
		lockFileFilter = new LockFileFilter();
		final File root = new File(lockFolder);
		if (!root.exists()) {
			root.mkdirs();
		}
	}

	/**
	 * Checks if a valid lock held by someone else exists.<br/>
	 * If no valid lock exists, unlocked is returned.<br/>
	 * If a valid lock exists and the given lock id is void, locked is returned.<br/>
	 * If a valid lock exists by another owner, locked is returned.<br/>
	 * If a valid lock exists by the same owner, but different id, locked is returned.<br/>
	 * If a valid lock exists by the same owner and id, unlocked is returned.
	 *
	 * @param owner the owner aimed to be unlocked
	 * @param lockId the lock id
	 *
	 * @return true if a valid lock not matching owner and id exists, false otherwise
	 */
	public boolean isLocked(final String owner, final String lockId) {
		final Lock lock = getActiveLock();
		if (lock == null) { // no locks present
			return false;
		} else if (EfUtils.isVoid(lockId)) {
			return true; // we match any locks
		}
		// locked unless the lock found matches the given owner/lockId
		return !lock.getOwner().equals(owner) || !lock.getId().equals(lockId);
	}

	/**
	 * Locks the service
	 *
	 * @param owner the owner aimed to be locked
	 * @param lockId the lock id
	 * @param force true to force the lock, deleting all the existing lock files,
	 * 	 false to not force it. If the active lock has the same owner and id, a new lock file is written.<br/>
	 * 	 Warning: expired or invalid lock file won't block the lock anyway. 
	 *
	 * @return true if locked, false because a lock is already present
	 *
	 * @throws IOException an error occurs while creating the lock file
	 */
	public boolean lock(final String owner, final String lockId, final boolean force) throws IOException {
		// the check and the write are one step for all the threads and processes that share the folder
		synchronized (LockManager.class) {
			try (FileChannel guard = FileChannel.open(new File(lockFolder, GUARD_FILE).toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = guard.lock()) {
				if (force) {
					final File[] lockFiles = getLockFiles(); // all existing locks
					if (lockFiles != null) {
						for (final File lockFile : lockFiles) {
							// delete all locks
							try {
								final Lock lock = new Lock(lockFile);
								lock.delete();
							} catch (final IOException e) {
								log.error(String.format("Unable to delete lock file (%s) during force lock.", lockFile.getAbsolutePath()));
							} catch (final IllegalArgumentException e) {
								log.error(e.getMessage());
							}
						}
					}
				} else {
					if (isLocked(owner, lockId)) {
						return false;
					}
				}
				final Lock lock = new Lock(owner, lockId, lockFolder);
				lock.write();
				return true;
			}
		}
	}

	/**
	 * Delegates the call to {@link #lock(String, String, boolean)} without forcing it
	 *
	 * @param owner the owner aimed to be locked
	 * @param lockId the lock id
	 *
	 * @return true if locked, false because a lock is already present
	 *
	 * @throws IOException an error occurs while creating the lock file
	 */
	public boolean lock(final String owner, final String lockId) throws IOException {
		return lock(owner, lockId, false);
	}

	/**
	 * Unlocks the service, in other words, if no one else holds the lock, deletes valid and expired locks.<br/>
	 * Warning: invalid lock files won't be deleted.
	 *
	 * @param owner the owner aimed to be unlocked
	 * @param lockId the lock id
	 *
	 * @return true if unlocked, false if the lock is kept by someone else
	 *
	 * @throws IOException if a lock file cannot be deleted
	 */
	@SuppressWarnings("PMD") // there is an explicit "continue" statement not managed by pmd
	public boolean unlock(final String owner, final String lockId) throws IOException {
		if (isLocked(owner, lockId)) {
			return false; // there is an active lock
		}
		final File[] lockFiles = getLockFiles(); // all existing locks
		if (lockFiles != null) {
			for (final File lockFile : lockFiles) {
				try {
					final Lock lock = new Lock(lockFile);
					// delete locks both raw and expired
					lock.delete();
				} catch (final IOException e) {
					log.error(String.format("Unable to delete lock file (%s).", lockFile.getAbsolutePath()));
					throw e;
				} catch (final IllegalArgumentException e) {
					log.error(e.getMessage());
					// if the lock is not valid we let it on disk because we can't manage it
					continue;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the lock owner.<br/>
	 * It looks for the first valid active lock and returns its owner if it exists
	 *
	 * @return the owner of the active lock, an empty string if there is no active lock
	 */
	public String getLockOwner() {
		final Lock lock = getActiveLock();
		return (lock != null) ? lock.getOwner() : "";
	}

	/**
	 * Returns the first valid active lock.<br/>
	 * If one or more expired locks are found while looking for the active lock
	 * they are also deleted.
	 *
	 * @return the first valid active lock, null if there is no active lock
	 */
	private Lock getActiveLock() {
		final File[] lockFiles = getLockFiles();
		// fast exit if there isn't any lock
		if (lockFiles == null) {
			return null;
		}
		// check all lock files to find the active lock
		for (final File lockFile : lockFiles) {
			try {
				final Lock lock = new Lock(lockFile);
				if (lock.isValid(expirationTime)) {
					return lock; // active lock found
				} else {
					try { // delete only expired lock files
						lock.delete();
					} catch (final IOException e) {
						log.debug(String.format("Unable to delete expired lock file (%s)", lock.getFileName()));
					}
				}
			} catch (final IllegalArgumentException e) {
				log.error(e.getMessage());
				// if the lock is not valid we skip it
				continue;
			}
		}
		// valid active lock not found
		return null;
	}

	private File[] getLockFiles() {
		return new File(lockFolder).listFiles(lockFileFilter);
	}

}
