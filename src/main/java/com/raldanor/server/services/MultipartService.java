/*
 * Parses a multipart upload into a working directory and turns it into service parameters and
 * environment variables. setParameters first writes the uploaded files into the current spooler's
 * directory or a temp directory. It then may move those files into the spooler named by
 * EF_REUSE_SPOOLER, and exports each uploaded file option as two environment variables. Last, it
 * swaps in a request wrapper built from the parsed parameters, so the inherited parameter handling
 * reads the multipart data through findParameterNames and findValues. A failed upload removes the
 * working directory and marks the service as in error.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;
import com.raldanor.server.services.multipart.MultipartRequest;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

class MultipartService extends AbstractService {

    /**
     * Null until parsing succeeds; the two find methods return null while it is unset.
     */
    private transient MultipartRequest multiPartRequest;

    MultipartService(SpoolerRepository spoolerRepository, 
                     AuthorizationManager authorizationManager,
                     HttpServletRequest  request, 
                     ServiceInfo         serviceInfo) {
        super(spoolerRepository, authorizationManager, request, serviceInfo);
    }

    @Override
    protected void setParameters(HttpServletRequest request, ServiceInfo serviceInfo) {
        // The directory is chosen before parsing, so the upload lands in the existing spooler's
        // directory or, with no spooler, in the temp directory.
        final String workDir = getWorkDir();
        try {
            long contentLength = ServerUtils.getContentLength(request);

            multiPartRequest = new MultipartRequest(request, workDir, contentLength);

            // debug
            if (getLog().isDebugEnabled()) {
                getLog().debug("Content-Length (" + contentLength + ")");
            }
        }
        catch (IOException ioe) {
            getLog().debug("Error uploading user content", ioe);
            getLog().error("Upload was interrupted: " + ioe.getMessage());
            // Parsing stopped partway, so the partial files are removed and the reuse, environment
            // and parameter steps below are skipped.
            exit(workDir);
            return;
        }

        // Reuse runs before the environment is filled, so the full paths read afterwards come from
        // the multipart request after any reset of its working directory.
        handleSpoolerReuse(request, serviceInfo, workDir);

        addUploadedFilesToEnvironment(serviceInfo);

        // replace request
        setRequest(new EmbedHttpServletRequestWrapper(request,
                                                      request.getParameter("_uri"),
                                                      multiPartRequest.getParameterMap()));

        // safe way to load the parameter
        super.setParameters(request, serviceInfo);
    }

    /*
     * add uploaded file params to environment
     */
    private void addUploadedFilesToEnvironment(ServiceInfo serviceInfo) {
        // Each uploaded field can yield two variables: NAME with the file names and NAME_FULLPATH
        // with their absolute paths, one per line.
        Enumeration<String> e = multiPartRequest.getFileNames();
        while (e.hasMoreElements()) {
            String name = e.nextElement();

            // Check if this parameters is still present (e.g. has not been
            // removed by the previous scan)
            OptionInfo option = serviceInfo.getOption(name);
            // Uploaded fields with no matching option are skipped and never reach the environment.
            if (option != null) {
                StringBuilder filenames = new StringBuilder();
                StringBuilder fileFullpaths = new StringBuilder();
                int nFiles = getFileInfoAsString(multiPartRequest.getFiles(name), filenames, fileFullpaths);

                if (nFiles > 0) {
                    if (getLog().isDebugEnabled()) {
                        // The total size is computed only when debug logging is on, since it reads
                        // the length of every file.
                        long totalLength = getTotalLength(multiPartRequest.getFiles(name));
                        getLog().debug("Parameter ("
                                + name
                                + "), uploaded files ("
                                + filenames
                                + "), total length ("
                                + totalLength
                                + ")");
                    }

                    String filenamesStr = filenames.toString();
                    // The joined names are validated before export; for two files the value is
                    // "a.txt\nb.txt".
                    option.validate(name, filenamesStr);
                    setEnv(name, filenamesStr);
                    setEnv(name + "_FULLPATH", fileFullpaths.toString());
                }
            }
        }
    }

    private long getTotalLength(List<File> files) {
        long tot = 0;
        if (files != null) {
            for (File file : files) {
                tot += file.length();
            }
        }
        return tot;
    }

    /**
     * Appends each file's name and absolute path followed by a newline, then returns the count; a
     * path like C:\w\a.txt becomes C:/w/a.txt. The trailing newline is removed only after at least
     * one file was added. A null or empty list leaves both builders untouched and returns 0.
     */
    private int getFileInfoAsString(List<File> files,
                                    StringBuilder filenames,
                                    StringBuilder fileFullpaths) {
        int nfiles = 0;
        if (files != null && files.size() > 0) {
            nfiles = files.size();
            for (File file : files) {
                filenames.append(file.getName()).append('\n');
                fileFullpaths.append(file.getAbsolutePath().replace("\\", "/")).append('\n');
            }
            filenames.deleteCharAt(filenames.length() - 1);
            fileFullpaths.deleteCharAt(fileFullpaths.length() - 1);
        }
        return nfiles;
    }

    private void handleSpoolerReuse(HttpServletRequest request,
                                    ServiceInfo serviceInfo,
                                    String workDir) {

        String reuse;
        String resetTTL;

        // A request that is already wrapped exposes parsed parameters itself. A raw multipart
        // request does not parse its body for getParameter, so there the values come from the
        // multipart parser.
        if (request instanceof EmbedHttpServletRequestWrapper) {
            reuse = request.getParameter("EF_REUSE_SPOOLER");
            resetTTL = request.getParameter("EF_RESET_SPOOLER_TTL");
        } else {
            reuse = multiPartRequest.getParameter("EF_REUSE_SPOOLER");
            resetTTL = multiPartRequest.getParameter("EF_RESET_SPOOLER_TTL");
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("EF_REUSE_SPOOLER (" + reuse + ") from request");
        }

        // A void spooler id means no reuse, and the files stay where they were uploaded.
        if (!Utils.isVoid(reuse)) {
            Spooler spoolerToReuse = spoolerRepository().getSpooler(reuse);

            if (getLog().isDebugEnabled()) {
                getLog().debug("reusing spooler (" + spoolerToReuse + ")");
            }

            // possibly copy files
            if (spoolerIsReusable(spoolerToReuse)) {
                boolean moved = false;
                // Three cases: a different current spooler has its files moved and is then
                // deleted; the same spooler needs no move; with no spooler, the files sit in the
                // temp workDir and are moved from there.
                Spooler spooler = getSpooler();
                if (spooler != null) {
                    if (!spooler.equals(spoolerToReuse)) {
                        moved = IOUtils.moveFiles(spooler.getWorkingDirectory(),
                                spoolerToReuse.getWorkingDirectory(),
                                getLog());
                        if (moved) {
                            try {
                                // the temporary spooler is no longer needed
                                spoolerRepository().delete(spooler);
                            }
                            catch (ServiceExecuteException see) {
                                // Failing to delete the temporary spooler is only logged; the
                                // files have already been moved.
                                getLog().warn("deleting spooler", see);
                            }

                            if (getLog().isDebugEnabled()) {
                                getLog().debug("moved data from temp spooler ("
                                        + spooler
                                        + ") to spooler ("
                                        + spoolerToReuse
                                        + ")");
                            }
                        }
                    }
                } else {
                    File dir = new File(workDir);
                    moved = IOUtils.moveFiles(dir, spoolerToReuse.getWorkingDirectory(), getLog());
                    if (moved) {
                        // remove temp sub-directory
                        if(!dir.delete() && getLog().isWarnEnabled()) {
                            getLog().warn(String.format("unable to delete '%s'", dir));
                        }
                        // debug
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("copied data from temp dir ("
                                    + dir
                                    + ") to spooler ("
                                    + spoolerToReuse
                                    + ")");
                        }
                    }
                }

                // This makes the parser's working directory follow the files to the reused
                // spooler's directory.
                if (moved) {
                    // redirect the working dir: the one for the spooler which was reused
                    multiPartRequest.resetWorkingDir(spoolerToReuse.getWorkingDirectory());
                }

                // reset spooler info
                spoolerToReuse.resetAgent(serviceInfo.getSpooler());

                // reset spooler TTL
                if (Utils.isVoid(resetTTL) || !resetTTL.equalsIgnoreCase("false")) {
                    // The TTL is reset and the spooler saved unless EF_RESET_SPOOLER_TTL equals
                    // "false" in any case; a missing value counts as a reset.
                    spoolerToReuse.resetTTL(serviceInfo.getSpooler());
                    spoolerRepository().update(spoolerToReuse);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("reset spooler info");
                    }
                }

                // The reused spooler replaces the current one, and its metadata is applied to this
                // service.
                setSpooler(spoolerToReuse);
                setSpoolerMetadata(spoolerToReuse);
            } else if (getLog().isInfoEnabled()) {
                // Logs the refused reuse with the user's name, or a placeholder when no user is
                // set.
                String username = (getUser() != null) ? getUser().getUsername() : "USER UNDEFINED";
                getLog().info("couldn't reuse spooler ("
                        + reuse
                        + ") for user ("
                        + username
                        + ")");
            }
        }
    }

    /**
     * Uses the current spooler's absolute directory when there is one, and the temp directory
     * otherwise.
     */
    private String getWorkDir() {
        String workDir = null;
        if (getSpooler() != null) {
            workDir = getSpooler().getWorkingDirectory().getAbsolutePath();
        } else {
            workDir = Utils.getTempDir().getAbsolutePath();
        }
        return workDir;
    }

    /**
     * options of type "file" are valid only as MFU or SFU
     */
    @Override
    protected boolean isValid(String name, OptionInfo optionInfo) {
        // An option that passes the base check is rejected only when it is an OptionInfoImpl that
        // is neither MFU nor SFU and whose type is "file", ignoring case. Options of any other
        // class keep the base result.
        boolean isValid = super.isValid(name, optionInfo);
        if (isValid) {
            if (optionInfo instanceof OptionInfoImpl) {
                OptionInfoImpl oii = (OptionInfoImpl) optionInfo;
                isValid = (oii.isMFU() || oii.isSFU());
            }
            if (!isValid) isValid = !optionInfo.type().equalsIgnoreCase("file");
        }
        return isValid;
    }

    @Override
    protected Enumeration<String> findParameterNames() {
        // Returns null when the upload failed to parse; otherwise it reads the wrapped request set
        // up in setParameters.
        if (multiPartRequest != null) {
            return  request().getParameterNames();
        }
        return null;
    }

    @Override
    protected String[] findValues(String name) {
        if (multiPartRequest != null) {
            return request().getParameterValues(name);
        }
        return null;
    }

    private void exit(String workDir) {
        try {
            // Deletion errors are logged, and the error flag is set either way.
            FileUtils.deleteDirectory(new File(workDir));
        } catch (Exception e) {
            getLog().error("Cannot clean temporary directory", e);
        }
        setError(true);
    }

}
