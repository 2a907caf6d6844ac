package com.ef.lock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Aggregates all the information inside a lock file.
 * <p>
 * Lock files have the following format: <code>owner-id-date.lock</code><br/>
 * Where:<br/>
 * - <code>owner</code> is the id of the service that owns the lock.<br/>
 * - <code>id</code> is the id of the lock within the service.<br/>
 * - <code>date</code> is the localized date time when the lock was written in the format yyyyMMdd-HHmmss<br/>
 * </p>
 * <p>
 * Examples:<br/>
 * - <code>myService-lock1-20170726-153158.lock</code> locked by myService, id = lock1<br/>
 * - <code>myService-lock-1-20170726-153158.lock</code> locked by myService-lock, id = 1<br/>
 * - <code>my-Service-lock-1-20170726-153158.lock</code> locked by my-Service-lock, id = 1<br/>
 * </p>
 */
class Lock {

	private final static String DATE_FORMAT = "yyyyMMdd-HHmmss";

	private final String owner;
	private final String id;
	private final Long timestamp;
	private final File lockFile;

	/**
	 * Instantiates a new lock based on passed arguments and computes the lock file name.
	 *
	 * @param owner the lock file owner
	 * @param id the lock id
	 * @param lockFolder the lock folder
	 */
	Lock(final String owner, final String id, final String lockFolder) {
		this.owner = owner;
		this.id = id;
		final Date now = new Date();
		// Stored in whole seconds, the same unit isValid compares in. The same `now` feeds both
		// the timestamp and the file name, so parsing the name back gives this value.
		timestamp = now.getTime() / 1000;
		final String formattedDate = new SimpleDateFormat(DATE_FORMAT).format(now);
		// SimpleDateFormat uses the default time zone, so the name carries local time. Two locks
		// with the same owner and id created in the same second get the same file.
		lockFile = new File(lockFolder, owner + "-" + id + "-" + formattedDate + ".lock");
	}

	/**
	 * Parses the lock file name and instantiates the lock
	 *
	 * @param lockFile the lock file to read
	 *
	 * @throws IllegalArgumentException if the lock file has wrong format
	 */
	Lock(final File lockFile) {
		this.lockFile = lockFile;
		final String filenameWithoutExt = FilenameUtils.removeExtension(lockFile.getName());
		final String[] parts = StringUtils.split(filenameWithoutExt, "-");
		// StringUtils.split drops empty tokens, so repeated dashes collapse. Four parts is the
		// minimum: owner, id, date, time, as in "a-b-20170726-153158".
		if (parts.length < 4) {
			throw new IllegalArgumentException(String.format("Lock file (%s) has wrong format", lockFile.getAbsolutePath()));
		}
		// timestamp
		try {
			// The date pattern holds a dash itself, so the last two parts are rejoined, e.g.
			// "20170726" + "-" + "153158". The id is the third part from the end and cannot
			// contain a dash; every part before it is the owner, rejoined with dashes.
			final String dateStr = parts[parts.length - 2] + "-" + parts[parts.length - 1];
			// Parsed in the default time zone, matching how the constructor above formats it.
			final Date date = new SimpleDateFormat(DATE_FORMAT).parse(dateStr);
			timestamp = date.getTime() / 1000;
		} catch (final ParseException | NumberFormatException e) {
			throw new IllegalArgumentException(String.format("Lock file (%s) has wrong format", lockFile.getAbsolutePath()));
		}
		// id
		id = parts[parts.length - 3];
		// owner
		owner = StringUtils.join(parts, "-", 0, parts.length - 3);
	}

	/**
	 * Returns the owner
	 *
	 * @return the owner
	 */
	String getOwner() {
		return owner;
	}

	/**
	 * Returns the id
	 *
	 * @return the id
	 */
	String getId() {
		return id;
	}

	/**
	 * Returns the file name
	 *
	 * @return the file name
	 */
	String getFileName() {
		return lockFile.getAbsolutePath();
	}

	/**
	 * Checks if the lock is still valid according to a specific expiration time
	 *
	 * @param expirationTime the expiration time in seconds
	 *
	 * @return true if the lock is still valid, false otherwise
	 */
	boolean isValid(final int expirationTime) {
		final long currentTimestamp = new Date().getTime() / 1000;
		// Both sides are truncated to seconds. A lock exactly expirationTime seconds old is still
		// valid.
		return (currentTimestamp - timestamp) <= expirationTime;
	}

	/**
	 * Writes the lock file on disk
	 *
	 * @throws IOException if the file cannot be created
	 */
	void write() throws IOException {
		// If the file already exists, createNewFile returns false and this returns normally.
		lockFile.createNewFile();
	}

	/**
	 * Deletes the lock file from disk
	 *
	 * @throws IOException if the lock file cannot be deleted
	 */
	void delete() throws IOException {
		// Throws if the file is already gone, e.g. when another process deleted it first.
		Files.delete(lockFile.toPath());
	}

}
