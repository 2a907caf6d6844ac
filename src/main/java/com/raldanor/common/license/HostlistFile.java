package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class to encapsulate the license hostlist file; it is created from the
 * host list file name and then kept in sync with the file: at each access to
 * the hosts it is checked whether the file has been modified and the
 * in-memory data are <i>refreshed</i> if need be.
 */
class HostlistFile {
    /** Our logger */
    private static final Log itsLog = LogFactory.getLog(HostlistFile.class.getName());

    /** The license hostlist file */
    private final File                    hlFile;
    /** The <i>source</i> corresponding to the hostlist file */
    private Source              hlFileSource     = null;
    /** The {@link SourceFactory} instance */
    private final SourceFactory sourceFactory    = getSourceFactory();
    /** The licensed hosts loaded into memory */
    private final Properties              hostlist         = new Properties();
    /** Set when the file is found removed, until the next modification check */
    private boolean                       justCancelled;

    /**
     * The constructor for the default hostlist file
     */
    HostlistFile() {
        // The default list is the file "license.hostlist" in the directory given by
        // LicenseUtil.getLicensePath().
        this(LicenseUtil.getLicensePath() + File.separator + "license.hostlist");
    }

    /**
     * Constructor
     * 
     * @param filePath the host list file
     */
    protected HostlistFile(final String filePath) {
        this(new File(filePath));
    }

    /**
     * Constructor
     * 
     * @param file the host list file
     */
    protected HostlistFile(final File file) {
        hlFile = file;
        // A missing file is not an error here. The source stays null, so the first wasModified()
        // call that finds the file loads it.
        if (hlFile.exists()) {
            refreshDataSource();
        } // if
    } // HostlistFile()

    /**
     * @return the {@link SourceFactory} instance
     */
    SourceFactory getSourceFactory() {
        return LicenseUtil.getSourceFactory();
    } // getSourceFactory()

    /**
     * Clears the {@link #hostlist}
     */
    private synchronized void clearAll() {
        hostlist.clear();
        hlFileSource = null;
    } // clearAll()

    /**
     * @return {@link #hostlist}
     */
    protected Properties hosts() {
        // The list is reloaded only on this path. containsHost() reads whatever is in memory at
        // that moment and never refreshes it.
        if (wasModified()) {
            refreshDataSource();
        } // if
        return hostlist;
    } // hosts()

    /**
     * @param hostname a host name
     * @return true if the host is in {@link #hostlist}
     */
    protected boolean containsHost(final String hostname) {
        // A void host name is never reported as licensed, even if the file holds such a key.
        if (Utils.isVoid(hostname)) {
            return false;
        } // if
        return hostlist.containsKey(hostname);
    } // containsHost()

    /**
     * @return true if the file has been modified from the last read
     */
    protected synchronized boolean wasModified() {
        // A null source means the file was never loaded or was found removed, since clearAll()
        // resets it. A present file with no source is loaded now and reported as a change.
        if (hlFileSource == null) {// file could have been just added
            if (hlFile.exists()) {
                itsLog.warn(String.format("Licensed host list file %s has been introduced.", hlFile));
                refreshDataSource();
                return true;
            } else {
                // This reports true once after exists() has already cleared the data. Without it,
                // the caller would never see that removal as a modification.
                return justCancelled();
            } // if else
        } else {
            // Dropping the source as well as the hosts means a file put back later gets a newly
            // created source.
            if (!hlFile.exists()) {
                itsLog.warn(String.format("Licensed host list file %s has been removed.", hlFile));
                clearAll();
                return true;
            } // if
            return hlFileSource.wasModified();
        } // if else
    } // wasModified()

    /**
     * Reloads the hostlist from the hostlist file
     */
    private synchronized void refreshDataSource() {
        // Clearing first drops keys that were deleted from the file. If creating the source or
        // reading fails, the list stays empty rather than stale.
        hostlist.clear();
        if (hlFile.exists()) {
            try {
                // The source is created once and reused for later reloads. Only clearAll() resets
                // it.
                if (hlFileSource == null) {
                    /* this should happen only once at the beginning */
                    hlFileSource = sourceFactory.create(hlFile.getAbsolutePath());
                } // if
                try (InputStream inputStream = hlFileSource.getInputStream()) {
                    hostlist.load(inputStream);
                }
            } catch (IOException exc) {
                itsLog.error("Error reading file " + hlFile, exc);
            } catch (SourceCreateException sce) {
                itsLog.error("Error creating FileSource for file " + hlFile, sce);
            } // try catch
        } // if
    } // refreshDataSource()

    /**
     * @return true if the file exists
     */
    protected boolean exists() {
        // A removal noticed here raises the justCancelled flag, so the next wasModified() still
        // returns true after this method has cleared everything.
        boolean exists = hlFile.exists();
        if (!exists) {
            if (hlFileSource != null) {
                itsLog.warn(String.format("Licensed host list file %s has been removed.", hlFile));
                setJustCancelled(true);
                clearAll();
            } // if
        } // if
        return exists;
    } // exists()

    /**
     * Sets the flag signalling that the file has just been removed
     * 
     * @param cancelled the value to set
     */
    private void setJustCancelled(final boolean cancelled) {
        justCancelled = cancelled;
    } // setJustCancelled()

    /**
     * Reads and resets the flag signalling that the file has just been removed
     * 
     * @return true if the file has just been removed
     */
    private boolean justCancelled() {
        // This reads the flag and resets it, so each removal is reported as a change at most once.
        if (justCancelled) {
            setJustCancelled(false);
            return true;
        } else {
            return false;
        } // if else
    } // justCancelled()

} // HostlistFile
