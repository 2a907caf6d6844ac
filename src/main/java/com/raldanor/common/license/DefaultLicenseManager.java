package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Keeps the license table in step with the ".ef" files on disk. Files are rescanned on every token
 * request, so an added, edited or deleted file takes effect without a restart.
 */
public class DefaultLicenseManager implements LicenseManager {

  /**
   * List of all the license file currently loaded on the system
   */
  private final Map<String, LicenseFile> licenseFiles = new HashMap<>();
  /**
   * Held while the license table and licenseFiles are changed together, so a load with its
   * roll-back and a flush never interleave.
   */
  private final Object licenseLock = new Object();
  private final LicenseChecker licenseChecker;
  private final LicenseTable licenses;
  private final String defaultLicenseDirectoryPath;
  private final LicensedComponentTable licensedComponentTable;
  /**
   * This filter allows to read only license files
   */
  private static final FilenameFilter licenseFilesFilter = (File file, String name) ->
      name.endsWith(".ef") && new File(file, name).isFile();

  /**
   * Creates the license manager, loading the license files from the default license directory.
   *
   * @param licenses             licence table
   * @param licenseChecker       license checker
   * @param licensedComponentTable   licensed-component table
   * @throws LicenseConflictException license conflicts
   */
  @Inject
  public DefaultLicenseManager(final LicenseTable licenses, final LicenseChecker licenseChecker, final LicensedComponentTable licensedComponentTable) throws LicenseConflictException {
    getLog().debug("Building DefaultLicenseManager");

    this.licenses = licenses;
    this.licenseChecker = licenseChecker;
    this.licensedComponentTable = licensedComponentTable;

    // Licenses are loaded before initChecks runs, so the first checks see them. A
    // LicenseConflictException here aborts construction.
    defaultLicenseDirectoryPath = LicenseUtil.getLicensePath();

    checkLicenseFiles(defaultLicenseDirectoryPath);
    checkHostlistFile();
    this.licenseChecker.initChecks();
    }

    /**
     * This methods checks and  eventually reloads the license files when added/modified in one of the following locations:
     * - the already loaded license files
     * - the default license directory
     * - the plugin license directory
     *
     * @param request the HttpServletRequest instance we want check
     *
     * @throws LicenseConflictException license conflicts
     */
    @VisibleForTesting
    void checkLicenseFiles(final HttpServletRequest request) throws LicenseConflictException {
      // Known files are checked first, so modified or deleted ones are flushed before the
      // directory scans load anything. Any change leads to a single initChecks call at the end.
      boolean modified = false;
      /*
      * check first the loaded license files
      */
      modified |= checkCurrentLicenseFiles();

      /*
       * check license files from the
       * default license directory   for later changes
       */
      modified |= checkLicenseFiles(defaultLicenseDirectoryPath);

      /*
       * check license files from the directory
       * in the EF_PLUGIN_PATH  for later changes
       */
      final String pluginPath = (String) request.getAttribute("EF_PLUGIN_PATH");
      // An empty plugin path, or one equal to the EF root, is skipped. For example "/opt/p" is
      // scanned as "/opt/p/license".
      if (!Utils.isVoid(pluginPath) && !pluginPath.equals(Utils.getEfRoot())) {
        final String licensePluginPath = pluginPath + File.separator + "license";
        modified |= checkLicenseFiles(licensePluginPath);
      }

      /*
       * re-init the license information
       * if there has been any modification
       * to the license information
       */
      if (modified) {
        licenseChecker.initChecks();
      }

    }


    @Override
    public void getToken(final HttpServletRequest request) throws LicenseException {
      // Rescanning comes first, so the token check works on the current license files.
      checkLicenseFiles(request);
      licenseChecker.checkToken(request);
      licenseChecker.getToken(request);
    }

    @VisibleForTesting
    void releaseToken(final HttpServletRequest request) {
      licenseChecker.releaseToken(request.getSession());
    }

    @VisibleForTesting
    int tokens(final String licenseId) {
      return licenseChecker.tokens(licenseId);
    }

    /**
     * Return a default license if it is available in the licenses table or null.
     * Only for unit test purposes.
     *
     * @return the default license if it is available in the licenses table or null.
     */
    @VisibleForTesting
    License getLicense() {
      // Any failure from the table is reported as null rather than thrown.
      try {
        return this.licenses.get(License.DEFAULT_EF_LICENSE_ID);
      } catch (final Exception exc) {
        return null;
      }
    }


    /**
     * This method look if there are license file in the given directory path.
     * In that case it loads the licenses form those files and then elaborate them
     *
     * @param dirPath the license directory path
     * @return  true if some license has been added or changed
     *          false otherwise
     * @throws LicenseConflictException license conflicts
     */
    private boolean checkLicenseFiles(final String dirPath) throws LicenseConflictException {
      File dirFile;

      // An empty path falls back to the default license directory.
      if (Utils.isVoid(dirPath)) {
        dirFile = new File(defaultLicenseDirectoryPath);
        getLog().debug("Directory path is void");
      } else {
        dirFile = new File(dirPath);
      }

      // Canonical form resolves links and "..". If that fails, the absolute path is used instead.
      try {
        dirFile = dirFile.getCanonicalFile();
      } catch (final IOException ioe) {
        dirFile = dirFile.getAbsoluteFile();
      }

      // A missing, non-directory or unreadable path counts as "no change" and is not an error.
      if (!dirFile.exists()) {
        if (getLog().isDebugEnabled()) {
          getLog().debug(String.format("Directory: %s doesn't exist", dirFile.getAbsoluteFile()));
        }
        return false;
      }

      if (!dirFile.isDirectory()) {
        if (getLog().isWarnEnabled()) {
          getLog().warn(String.format("Invalid license files directory: %s", dirFile.getAbsolutePath()));
        }
        return false;
      }

      if (!dirFile.canRead()) {
        if (getLog().isWarnEnabled()) {
          getLog().warn(String.format("Directory: %s cannot be read", dirFile.getAbsoluteFile()));
        }
        return false;
      }

      if (getLog().isDebugEnabled()) {
        getLog().debug(String.format("Checking directory: %s for license files", dirFile.getAbsolutePath()));
      }

      boolean addedModifiedFile = false;
      // loop for the loading the licenses and add them to the licenses table
      for (File f: listLicenseFiles(dirFile)) {
        // A broken file is logged and skipped so the other files still load. A
        // LicenseConflictException is not caught: it stops the scan and leaves the remaining files
        // unread.
        try {
          addedModifiedFile |= checkLicenseFile(f);
        } catch (StandardLicenseException ex) {
          getLog().warn("Standard License Exception", ex);
        } catch (IOException ex) {
          getLog().warn("IOException occurred reading licenses", ex);
        }
      }

      return addedModifiedFile;
    }

    private void checkHostlistFile() {
      final String defaultLicenseHostlistFilePath = defaultLicenseDirectoryPath + File.separator + "license.hostlist";
      licenseChecker.setHostlistFile(new HostlistFile(defaultLicenseHostlistFilePath));
    }

    /**
     * Can check/reload licenses files
     *
     * @param licFile the license file to check/reload
     * @return true if the license has been loaded or reloaded
     * @throws LicenseFileNotFoundException
     * @throws IOException
     * @throws StandardLicenseException
     * @throws LicenseConflictException
     */
    private boolean checkLicenseFile(File licFile) throws IOException, StandardLicenseException, LicenseConflictException {

      if ((licFile == null) || !licFile.exists() || !licFile.canRead()) {
        if (licFile != null) {
          throw new LicenseFileNotFoundException(String.format("License file: %s not found", licFile.getAbsolutePath()));
        } else {
          throw new LicenseFileNotFoundException();
        }
      }

      // The canonical path is the lookup key, so two paths to one file share one entry.
      // loadLicenses stores under LicenseFile.getPath(), and the two must agree, or the file
      // counts as new on every scan.
      try {
        licFile = licFile.getCanonicalFile();
      } catch (IOException ioe) {
        licFile = licFile.getAbsoluteFile();
      }

      LicenseFile licenseFile = licenseFiles.get(licFile.getAbsolutePath());
      // A file seen for the first time is loaded and counts as a change.
      if (licenseFile == null) {
        licenseFile = LicenseFile.load(licFile);
        if (getLog().isDebugEnabled()) {
          getLog().debug(String.format("Loading license file: %s", licFile.getAbsolutePath()));
        }
        loadLicenses(licenseFile);
        return true;
      }

      // A known file is reloaded only when it reports a modification. Otherwise nothing is read.
      if (licenseFile.wasModified()) {
        if (getLog().isDebugEnabled()) {
          getLog().debug(String.format("License file: %s was modified. It's going to be reloaded.", licFile.getAbsolutePath()));
        }
        reloadLicenseFile(licenseFile);
        return true;
      }

      return false;
    }

    /**
     * Lists license files in a directory.
     *
     * This method takes a directory represented by a File object and lists
     * license files found within that directory. It filters files based on a
     * specific file name filter.
     *
     * @param dirFile The directory to search for license files.
     * @return An array of File objects representing license files in the directory.
     */
    static File[] listLicenseFiles(File dirFile) {
      if (dirFile == null) {
        return new File[] {};
      }

      // List files in the directory that match the specified filename filter
      File[] files = dirFile.listFiles(licenseFilesFilter);

      // listFiles returns null when the directory cannot be listed. An empty array keeps callers'
      // loops simple.
      if (files == null) {
        files = new File[] {};
      }

      return files;
    }

    /**
     * This method checks if the license files contained in licenseFiles set have been modified,
     * if a license file has been modified then it is reloaded
     *
     * @throws LicenseConflictException
     */
    private boolean checkCurrentLicenseFiles() throws LicenseConflictException {
      boolean modified = false;

      // scan a snapshot of the license files, since reloading may remove entries
      for (LicenseFile lf : new ArrayList<>(licenseFiles.values())) {
        // if the license file is modified
        if (lf.wasModified()) {
          if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("License: %s has changed, reloading", lf.getFile().getAbsolutePath()));
          }
          // Set even when the reload below fails, so initChecks still runs for the licenses that
          // were flushed.
          modified = true;

          try {
            reloadLicenseFile(lf);
          } catch (StandardLicenseException ex) {
            getLog().warn("Standard License Exception", ex);
          } catch (IOException ex) {
            getLog().warn("IOException occurred reading licenses", ex);
          }
        } else {
          if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("License: %s did not change", lf.getFile().getAbsolutePath()));
          }
        }
      }

      return modified;
    }

    /**
     * Reload all the licenses in the file given in input.
     *
     * @param licenseFile
     * @throws IOException
     * @throws StandardLicenseException
     * @throws LicenseConflictException
     */
    private void reloadLicenseFile(LicenseFile licenseFile) throws IOException, StandardLicenseException, LicenseConflictException {
      if (licenseFile != null) {
        // The old licenses are removed first. This way IDs dropped from the file disappear, and
        // re-adding unchanged IDs does not conflict with themselves. A deleted file is only
        // flushed, never loaded.
        flushLicenses(licenseFile);

        // if the file exists
        if (licenseFile.exists()) {
          if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Reloading licenses from file: %s", licenseFile.getPath()));
          }
          // A fresh LicenseFile is read from disk. The old instance is used only to know which IDs
          // to flush.
          loadLicenses(LicenseFile.load(licenseFile.getFile()));
        }
      }
    }

    /**
     * Loads all the licenses in the file given in input.
     *
     * @param licenseFile
     * @throws LicenseConflictException
     */
    private void loadLicenses(final LicenseFile licenseFile) throws LicenseConflictException {
      synchronized (licenseLock) {
        // All-or-nothing. i counts the licenses already put. With 3 licenses and a conflict on the
        // third, i is 1, so indices 1 and 0 are removed before rethrowing.
        final int nrLicenses = licenseFile.getLicenses().size();
        final License[] tmpLicenses = new License[nrLicenses];
        int i = -1;
        try {
          for (License license : licenseFile.getLicenses()) {
            licenses.put(license);
            i++;
            tmpLicenses[i] = license;
            if (getLog().isDebugEnabled()) {
              getLog().debug(String.format("Added license: %s - %s", licenseFile.getPath(), license));
            }
          }
        } catch (LicenseConflictException lce) {
          // roll-back
          while (i >= 0) {
            licenses.remove(tmpLicenses[i].id());
            getLog().debug("License conflicts - Removed license - " + tmpLicenses[i]);
            i--;
          }
          throw lce;
        }
        // Reached only without a conflict, so a file that conflicts is not recorded and is tried
        // again as new on the next scan.
        licenseFiles.put(licenseFile.getPath(), licenseFile);
      }
    }

    /**
     * Remove the licenses from the held license collection.
     *
     * @param licenseFile
     */
    private void flushLicenses(final LicenseFile licenseFile) {
      if (licenseFile != null) {
        synchronized (licenseLock) {
          for (License license : licenseFile.getLicenses()) {
            // remove returns null when the ID was not in the table.
            final License lic = licenses.remove(license.id());
            if (getLog().isDebugEnabled()) {
              if (lic != null) {
                getLog().debug("Removed license - " + lic);
              }
            }
          }

          // if the file has been removed we need to remove also the file itself
          if (!licenseFile.exists()) {
            licenseFiles.remove(licenseFile.getPath());
            if (getLog().isDebugEnabled()) {
              getLog().debug(String.format("License file: %s cannot be found. It was removed from EF Portal", licenseFile.getPath()));
            }
          }
        }
      }
    }

    LicenseTable getLicenseTable() {
      return this.licenses;
    }

    @Override
    public void register(LicensedComponent component) {
      licensedComponentTable.register(component);
    }

    @Override
    public Document getStatus() {
      return licenseChecker.getStatus();
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
      return licenseChecker.checkResult(request, resultNode);
    }

    @Override
    public void releaseSessionLicenses(String sessionId) {
      licenseChecker.releaseSessionLicenses(sessionId);
    }

    @Override
    public void releaseToken(String sessionId, String product) {
      licenseChecker.releaseToken(sessionId, product);
    }

    private Log getLog() {
      // The logger is taken from the runtime class, so subclasses log under their own name.
      return LogFactory.getLog(this.getClass());
    }
}
