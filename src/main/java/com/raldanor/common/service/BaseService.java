package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Abstract base class for services.<br>
 * BaseService is the default implemetation of <code>Service</code> interface.
 */
public abstract class BaseService implements Service {

    static final String XML_ROOT_BEGIN =
        "<ef:output xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"";
    static final String XML_ROOT_END = ">";
    static final String XML_ROOT_CLOSED = "</ef:output>";

    /**
     * Internal buffer to store the <i>job stdout</i>
     */
    protected StringBuilder stdoutBuffer = new StringBuilder();

    /**
     * Internal buffer to store the EF generated <i>job error</i>
     */
    protected StringBuilder profileStderrBuffer = new StringBuilder();

    /**
     * Internal buffer to store the <i>job error</i>
     */
    protected StringBuilder stderrBuffer = new StringBuilder();

    /** Internal properties repository. */
    private final Properties properties = new Properties();

    /** Internal attributes repository. */
    private final Map<String, Object> attributes =
            new HashMap<String, Object>();

    /** Additional Service type */
    protected ActionInfo action;

    /** Service URI identification */
    private String URI;

    /** Spooler assigned for running this service */
    private Spooler spooler;

    /** User who starts this service */
    private User user;

    /** Flag to detect if some errors occurred in running this service */
    private boolean hasErrors;

    /** Message to display in the service UI when errors occur */
    private String errorMessage;

    /**
     * If set to true it is possible to reuse this service instance with a
     * successive input
     */
    private boolean isReusable;

    /**
     * Exit code of the executed process.
     */
    private int exitCode;

    /**
     * Flag to decide if the stdout content should also be written to the
     * debug log.
     */
    private boolean emitOutput;

    /**
     * Defines if this instance requires an END MARKER to get profiles output
     * data.
     */
    private boolean wantsEndDelimiter = true;

    /**
     * Defines if this instance requires a START MARKER to get profiles output
     * data.
     */
    private boolean wantsStartDelimiter = true;

    /** Plugin for loading spoolers. */
    private transient SpoolerRepository spoolerRepository;

    /** Default constructor */
    protected BaseService() {
    }

    /**
     * Constructor
     *
     * @param spoolerRepository
     *            Plugin for loading spoolers.
     */
    protected BaseService(SpoolerRepository spoolerRepository) {
        this.spoolerRepository = spoolerRepository;
    }

    /**
     * Plugin for loading spoolers.
     *
     * @return the the spoolerRepository
     */
    protected SpoolerRepository spoolerRepository() {
        if (spoolerRepository == null) {
            spoolerRepository = Utils.locate(SpoolerRepository.class);
        }
        return spoolerRepository;
    }

    /**
     * Should the produced output be also written to the debug log.
     *
     * @param emitOutput
     *            - if true log the stdout content at debug level
     */
    protected void setEmitOutput(boolean emitOutput) {
        this.emitOutput = emitOutput;
    }

    /**
     * Set service URI
     *
     * @param URI
     *            the service URI to set
     */
    protected void setURI(String URI) {
        if (Utils.isVoid(URI)) {
            setError(true);
            return;
        }
        this.URI = URI;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#URI()
     */
    @Override
    public String URI() {
        return URI;
    }

    /**
     * Set the user owner for the execution.
     *
     * @param owner
     *            the owner to set
     */
    protected void setUser(User owner) {
        user = owner;
        if (user == null) {
            setEnv("EF_USER", "");
        } else {
            setEnv("EF_USER", user.getUsername());
            setEnv("EF_LOGIN_NAME", user.getLoginName());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#getUser()
     */
    @Override
    public User getUser() {
        return user;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof BaseService) {
            // Cast to BaseService so that attributes can be accessed
            final BaseService other = (BaseService) obj;

            // Service uri should be the same
            equals = URI() != null && URI().equals(other.URI());
        }

        return equals;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final HashCodeBuilder builder = new HashCodeBuilder(5, 7);
        return builder
                .append(URI()).toHashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#setEnv(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setEnv(String prop, String value) {
        if (prop != null && value != null) {
            properties.setProperty(prop, value.replace("\r\n", "\n"));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#getEnv()
     */
    @Override
    public Properties getEnv() {
        return properties;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key) {
        String property = "";

        if (!Utils.isVoid(key)) {
            switch (key) {
                case "COMMAND":
                    final String command = action().command();
                    if (command != null) {
                        property = command;
                    }
                    break;
                case "COMMAND_TYPE":
                    final String commandType = action().commandType();
                    if (commandType != null) {
                        property = commandType.trim();
                    }
                    break;
                case "action.src":
                    final String src = action().src();
                    if (src != null) {
                        property = src.trim();
                    }
                    break;
                case "action.id":
                    final String name = action().name();
                    if (name != null) {
                        property = name.trim();
                    }
                    break;
                default:
                    property = properties.getProperty(key);
            }
        }
        return property;
    }

    /**
     * Checks if the output is delimited by the unique ID markers.
     *
     * @return true if this service requires a START MARKER, false otherwise
     */
    protected boolean useUniqueID() {
        return this.wantsStartDelimiter();
    }

    /**
     * Set the spooler reference
     *
     * @param spooler
     *            the spooler to set
     */
    protected void setSpooler(Spooler spooler) {
        this.spooler = spooler;
        if (spooler != null) {
            setEnv("EF_SPOOLER_URI", spooler.getURI());
            setEnv("EF_SPOOLER_NAME", spooler.getName());
            setEnv("EF_SPOOLER_OWNER", spooler.getOwnerName());
        }
    }

    /**
     * Checks whether the given spooler belongs to the user of this service.
     *
     * @param spooler
     *            the spooler to check
     * @return true if the spooler can be reused, false otherwise
     */
    protected boolean spoolerIsReusable(Spooler spooler) {
        boolean spoolerIsReusable = false;
        if (spooler != null) {
            User user = getUser();
            if (user == null) {
                this.getLog().warn(String
                        .format("User for executing service: %s is null", URI()));
            } else {
                spoolerIsReusable = spooler.belongsTo(user);
                this.getLog().debug(String.format(
                        "Spooler owner: %s, service: %s, user: %s, spoolerIsReusable: %b",
                        spooler.getOwnerName(), URI(), user.getUsername(),
                        spoolerIsReusable));
            }
        }
        return spoolerIsReusable;
    }

    /**
     * When it's <code>false</code> the spooler reference is refreshed from the
     * repository on the next access, otherwise the local reference is kept.
     */
    private transient boolean keepLocalSpoolerReference = false;

    /**
     * @see com.raldanor.common.service.Service#getSpooler()
     */
    @Override
    public Spooler getSpooler() {
        if (!keepLocalSpoolerReference) {
            if (spooler != null && getRepository() != null) {
                spooler = getRepository().getSpooler(spooler.getURI());
            }
            keepLocalSpoolerReference = true;
        }
        return spooler;
    }

    /**
     * Spooler repository, located lazily on the server side.
     */
    private transient SpoolerRepository repository;

    /**
     *
     * @return the <i>repository</i> or <code>null</code> when not on the
     *         server side
     */
    private SpoolerRepository getRepository() {
        if (repository == null && Utils.makeUtils().onServerSide()) {
            repository = Utils.locate(SpoolerRepository.class);
        }
        return repository;
    }

    /**
     * Set the action type for this service
     *
     * @param actionInfo
     *            the service type to set
     */
    protected void setAction(ActionInfo actionInfo) {
        if (actionInfo != null) {
            action = actionInfo;
            setEnv("EF_CONTEXT", action.context().trim());
        }
    }

    /**
     * Returns the type for this service. The action type can be defined upon
     * this instance construction.
     *
     * @return the action of this service
     */
    protected ActionInfo action() {
        if (action == null) {
            action = createAction();
        }
        return action;
    }

    /**
     * Retrieve action info
     */
    protected ActionInfo createAction() {
        return new BaseActionInfo(null, null, null, null, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#isReusable()
     */
    @Override
    public boolean isReusable() {
        return isReusable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#setReusable(boolean)
     */
    @Override
    public void setReusable(boolean isReusable) {
        this.isReusable = isReusable;
    }

    /**
     * Must fill in the output, error and profile error buffers.
     *
     * @param process
     *            the one which needs to be filled in
     */
    private void fillBuffers(Process process) {
        closeSTDIN(process);
        // stderr is taken in while stdout is read, so that a full stderr pipe can not block the process
        final InputStream errorStream = process.getErrorStream();
        final FutureTask<byte[]> stderr = new FutureTask<>(() -> IOUtils.toByteArray(errorStream));
        new Thread(stderr, "service stderr").start();
        boolean limitExceeded = readInput(process);
        readError(stderr, limitExceeded);
    }

    /**
     * Reads the process stdout into the stdout buffer until the process ends.
     *
     * @param process
     *            the source process
     * @return true if the output size limit was exceeded
     */
    private boolean readInput(Process process) {
        final BufferedReader in =
            createInputReader(process.getInputStream());
        boolean finished = false;
        boolean limitExceeded = false;
        while (!finished) {
            try {
                drainTo(in, stdoutBuffer);
                try {
                    exitCode = process.exitValue();
                    finished = true;
                } catch (final IllegalThreadStateException ignore) {
                    try {
                        Thread.sleep(2);
                    } catch (final InterruptedException e) {
                        // Ignore
                    }
                }
            } catch (final IOException ioe) {
                limitExceeded = handleLimitExceeded(ioe);
                finished = true;
            }
        }

        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("exit code is: " + exitCode);
        }

        IOUtils.closeQuietly(in);

        if (!limitExceeded && !action().outputType()
                .equals("text/plain")) {
            fixXmlRoot(stdoutBuffer);
        }

        if (emitOutput && this.getLog().isDebugEnabled()) {
            this.getLog().debug("stdout stream is\n" + stdoutBuffer);
        }
        return limitExceeded;
    }

    /**
     * Reads the process stderr into the profile and application error buffers.
     *
     * @param stderr
     *            the task taking in the process stderr
     * @param limitExceeded
     *            if true the stderr content is not read
     */
    private void readError(FutureTask<byte[]> stderr, boolean limitExceeded) {
        BufferedReader err = null;
        if (!limitExceeded) {
            try {
                err = createErrorReader(new ByteArrayInputStream(stderr.get()));
                if (err instanceof RaldaNorFilterReader) {
                    final RaldaNorFilterReader reader =
                        (RaldaNorFilterReader) err;
                    drainTo(reader, profileStderrBuffer);
                    reader.setReadPreceding(false);
                    drainTo(reader, stderrBuffer);
                } else {
                    drainTo(err, stderrBuffer);
                }
            } catch (final IOException | InterruptedException | ExecutionException ioe) {
                this.getLog().error("caught exception while updating from STDERR",
                        ioe);
                this.getLog().error("STDERR read until now\n" + profileStderrBuffer);
            }
        }

        IOUtils.closeQuietly(err);

        logErrors();
    }

    /**
     * Handles an I/O error raised while reading stdout.
     *
     * @param ioe
     *            the raised exception
     * @return true if the exception reports an exceeded output size limit
     */
    private boolean handleLimitExceeded(IOException ioe) {
        boolean limitExceeded = false;
        if (ioe instanceof LimitExceededException) {
            limitExceeded = true;
            stdoutBuffer = new StringBuilder();
            stderrBuffer.append("The output size of this service exceeds the "
                    + "maximum limit defined in EF Portal configuration.");
            stderrBuffer.append("\n");
            stderrBuffer.append("The current size is: ");
            stderrBuffer.append(((LimitExceededException) ioe)
                    .byteLimitAsReadableSize());
            stderrBuffer.append(
                    ". Please contact your EF Portal Administrator.");
            stderrBuffer.append("\n");
            this.getLog().info(String.format("%s; was executing service: %s for user: %s",
                    ioe.getMessage(), URI(), getUser().getUsername()));
        } else {
            this.getLog().error("Caught exception while updating from STDOUT",
                    ioe);
            this.getLog().error("STDOUT read until now\n" + stdoutBuffer);
        }
        return limitExceeded;
    }

    /**
     * Reads all the lines of the reader and appends them, joined by newlines,
     * to the buffer.
     *
     * @param reader
     *            the source reader
     * @param buffer
     *            location to which the read lines should be appended
     *
     * @throws IOException
     *             when an I/O error occurs
     */
    protected void drainTo(BufferedReader reader, StringBuilder buffer)
            throws IOException {
        try {
            buffer.append(
                reader.lines().collect(Collectors.joining("\n")));
        } catch (final UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * @return the reading keyword for the specific buffer.
     */
    public final String reading(StringBuilder buffer) {
        if (buffer == stdoutBuffer) {
            return "readingStdout";
        } else if (buffer == stderrBuffer) {
            return "readingStderr";
        } else {
            return "readingProfileStderr";
        }
    }

    /** Matches a leading XML declaration with its trailing line break. */
    private static final Pattern XML_PI_PATTERN = Pattern
            .compile("<\\?xml [^?]+\\?>\\r?\\n?", Pattern.DOTALL);

    /**
     * Wraps the buffer content into the output root element, after the XML
     * declaration if present.
     *
     * @param buffer
     *            the buffer to wrap
     */
    private void fixXmlRoot(StringBuilder buffer) {
        if (buffer.length() > 0) {
            final Matcher matcher = XML_PI_PATTERN.matcher(buffer);
            final int rootNodeIdx = matcher.find() ? matcher.end() : 0;
            buffer.insert(rootNodeIdx, buildXmlRoot());
            buffer.append(XML_ROOT_CLOSED);
        }
    }

    /**
     * @return the opening tag of the output root element
     */
    private String buildXmlRoot() {
        final StringBuilder tmp = new StringBuilder();
        tmp.append(XML_ROOT_BEGIN);
        final String uri = Encode.forXmlAttribute(URI());
        tmp.append(" uri='").append(uri).append("'");
        tmp.append(" type='").append(Encode.forXmlAttribute(
                action().outputType())).append("'");
        tmp.append(" action='").append(Encode.forXmlAttribute(action().name()))
                .append("'");
        tmp.append(" exit-code='").append(exitCode()).append("'");
        tmp.append(XML_ROOT_END);
        return tmp.toString();
    }

    /**
     * Log error buffers
     */
    private void logErrors() {
        if (isThereProfileStderr() && this.getLog().isDebugEnabled()) {
            this.getLog().debug(String.format("User: %s profile error stream\n%s",
                    getUser().getUsername(), profileStderrBuffer));
        }
        if (isThereApplicationStderr() && this.getLog().isErrorEnabled()) {
            this.getLog().error(String
                    .format("Service: %s error stream\n%s", URI(), stderrBuffer));
        }
    }

    /**
     * Create the <code>BufferedReader</code> filter for the STDERR
     *
     * @param stream
     *            source stream
     * @return a filter for STDERR
     */
    private BufferedReader createErrorReader(InputStream stream) {
        if (useUniqueID()) {
            return new RaldaNorFilterReader(getInputStreamReader(stream),
                    getUniqueID(), true);
        } else {
            return new BufferedReader(
                    new LimitedReader(getInputStreamReader(stream)));
        }
    }

    /**
     * Create the <code>BufferedReader</code> filter for the STDOUT (input
     * stream)
     *
     * @param stream
     *            source stream
     *
     * @return the input <code>BufferedReader</code>
     */
    private BufferedReader createInputReader(InputStream stream) {
        if (useUniqueID()) {
            return new RaldaNorFilterReader(
                    new LimitedReader(getInputStreamReader(stream)),
                    getUniqueID());
        } else {
            return new BufferedReader(
                    new LimitedReader(getInputStreamReader(stream)));
        }
    }

    /**
     * Force to close STDIN
     *
     * @param process
     *            the input process
     */
    private void closeSTDIN(Process process) {
        try {
            final OutputStream outputStream = process.getOutputStream();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (final IOException ioe) {
            this.getLog().warn("I/O error closing Process output stream --- ", ioe);
        }
    }

    /**
     * Get the exit code of this service
     *
     * @return the exitCode
     */
    public int exitCode() {
        return exitCode;
    }

    /**
     * Set the error code to assign to this service
     *
     * @param code
     *            the exitCode to set
     */
    protected void setCode(int code) {
        exitCode = code;
    }

    /**
     * Retrieve the unique identifier to use to delimit the stdout start and end
     * position.
     *
     * @return the uniqueID
     */
    protected String getUniqueID() {
        return getProperty("unique_id");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#update(java.lang.Process)
     */
    @Override
    public void update(Process process) {
        try {
            fillBuffers(process);
        } finally {
            process.destroy();
        }
    }

    /**
     * Get the <i>InputStreamReader</i> for the input stream encoding.<br>
     * If the encoding it's not defined the platform charset is used.<br>
     *
     * @param stream
     *            the stream to decode
     * @return a not null <i>InputStreamReader</i>
     */
    private InputStreamReader getInputStreamReader(InputStream stream) {
        String encoding = action().encoding();
        if (Utils.isVoid(encoding)) {
            encoding = Utils.getPlatformCharset().name();
        }
        try {
            return new InputStreamReader(stream, encoding);
        } catch (final UnsupportedEncodingException exc) {
            this.getLog().error(String.format("encoding: %s not defined", encoding),
                    exc);
            return new InputStreamReader(stream, Utils.getDefaultCharset());
        } finally {
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("encoding type = " + encoding);
            }
        }
    }

    /**
     * Checks if some profile error data is written on <i>STDERR</i> of
     * underlying service profile (e.g. bashrc, .ef.brc files etc.).
     *
     * @return true if error occurred, false otherwise
     */
    protected boolean isThereProfileStderr() {
        return checkNotEmpty(profileStderrBuffer);
    }

    /**
     * Checks if some data is written on <i>STDERR</i>. stderr buffer is
     * different from <i>STDOUT</i> buffer or any <i>PROFILE_STDERR</i> buffer.
     *
     * @return true if error occurred, false otherwise
     */
    protected boolean isThereApplicationStderr() {
        return checkNotEmpty(stderrBuffer);
    }

    /**
     * Checks if data is written on <i>STDOUT</i>. stdout buffer is different
     * from <i>STDERR</i> buffer or any <i>PROFILE_STDERR</i> buffer.
     *
     * @return true if output data written on stdout is present, false otherwise
     */
    protected boolean isThereStdout() {
        return checkNotEmpty(stdoutBuffer);
    }

    /**
     * Check if there is something on <code>builder</code>.
     *
     * @param builder
     * @return true if <code>builder</code> is not empty.
     */
    private boolean checkNotEmpty(StringBuilder builder) {
        return builder.length() > 1
                || builder.length() == 1 && !builder.toString().equals("\n");
    }

    /**
     * Retrieve a not null parser for XML services.
     *
     * @return a parser for XML services
     *
     * @see com.raldanor.common.utils.Utils#locate(Class)
     */
    protected DocParser getParser() {
        return Utils.locate(DocParser.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#toNode()
     */
    @Override
    public Node toNode() {
        final DocParser parser = getParser();
        Document document = parser.newDocument();
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("output type: " + action().outputType());
        }
        if (!action().outputType().equals("text/plain")) {
            try {
                if (isThereStdout()) {
                    document = parser.parse(createResultSource());
                }
                if (isThereProfileStderr()) {
                    if (!isThereStdout()) {
                        createDocumentElement(document);
                    }
                    addStdErrorMessage(document);
                }
                if (isThereApplicationStderr()) {
                    if (!isThereStdout()) {
                        final ErrorService errorService =
                                new ErrorService(stderrBuffer.toString(),
                                        "An error occurred executing: " + URI()) {
                                    @Override
                                    protected DocParser getParser() {
                                        return parser;
                                    }
                                };
                        errorService.setCode(exitCode);
                        return errorService.toNode();
                    }
                    addErrorMessage(document);
                }
            } catch (final SAXException sax) {
                final String message =
                        "Malformed XML returned by execution.\n"
                                + "Ask your administrator to check log files.";
                return ErrorCreator.createErrorNode(this, sax, message);
            } catch (final IOException ioe) {
                final String message =
                        "Errors reading job output.\n" + ioe.getMessage();
                return ErrorCreator.createErrorNode(this, ioe, message);
            }
        } else {
            createDocumentElement(document);
            if (isThereStdout()) {
                final Node text =
                        document.createTextNode(stdoutBuffer.toString());
                if (text != null) {
                    document.getDocumentElement().appendChild(text);
                }
            }
            if (isThereProfileStderr()) {
                addStdErrorMessage(document);
            }
            if (isThereApplicationStderr()) {
                addErrorMessage(document);
            }
        }
        return document.getDocumentElement();
    }

    /**
     * Creates a source from <b>stdoutBuffer</b> content.
     *
     * @return a not null <code>InputSource</code> instance from <b>
     *         stdoutBuffer</b> content
     */
    private InputSource createResultSource() {
        final InputSource source =
                new InputSource(
                        new CharSequenceReader(stdoutBuffer));
        source.setPublicId("Result for Service(" + URI + ")");
        return source;
    }

    /**
     * Create root node in the <code>document</code>.
     *
     * @param document
     */
    private void createDocumentElement(Document document) {
        final Element output = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor",
                "ef:output");
        output.setAttribute("uri", URI());
        output.setAttribute("type", action().outputType());
        output.setAttribute("action", action().name());
        output.setAttribute("exit-code",
                String.valueOf(exitCode()));
        document.appendChild(output);
    }

    /**
     * Add error message to the root document
     *
     * @param document
     *            the document to add error
     */
    private void addErrorMessage(Document document) {
        addErrorTag("ef:error", document,
                stderrBuffer.toString());
    }

    /**
     * Add standard error message to the root document
     *
     * @param document
     *            the document to add error
     */
    private void addStdErrorMessage(Document document) {
        addStdErrorMessage(document, profileStderrBuffer.toString());
    }

    /**
     * Add standard error message to the root document
     *
     * @param document
     *            the document to which to add error
     * @param error
     *            the error string to add as error message
     */
    protected void addStdErrorMessage(Document document, String error) {
        addErrorTag("ef:stderr", document, error);
    }

    /**
     * Add an error message to the root document
     *
     * @param tag
     *            the error tag to use
     * @param document
     *            the document to which to add error
     * @param error
     *            the error string to add as error message
     */
    private void addErrorTag(String tag, Document document, String error) {
        final Element serviceError = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", tag);
        document.getDocumentElement().appendChild(serviceError);
        serviceError.setAttribute("type",
                "service");
        serviceError.setAttribute("service", URI());
        Element child = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor",
                "ef:title");
        child.appendChild(
                document.createTextNode("An error occurred executing: " + URI()));
        serviceError.appendChild(child);
        child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:message");
        child.appendChild(document.createCDATASection(error));
        serviceError.appendChild(child);
    }

    /**
     * Shortcut to <code>setError(error,null)</code>
     *
     * @param error
     *            true if errors occurred in execution of this service
     */
    protected void setError(boolean error) {
        this.setError(error, null);
    }

    /**
     * Set the error status for this service
     *
     * @param error
     *            true if errors occurred in execution of this service
     * @param message
     *            the message reporting the error to display in the user
     *            interface
     */
    protected void setError(boolean error, String message) {
        hasErrors = error;
        errorMessage = message;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#hasErrors()
     */
    @Override
    public boolean hasErrors() {
        return hasErrors;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#getErrorMessage()
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Retrieve <code>Log</code> instance.
     *
     * @return the non null <i>Log</i> to write messages
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#setAttribute(java.lang.String,
     * java.lang.Object)
     */
    @Override
    public synchronized void setAttribute(String key, Object value) {
        if (key == null) {
            return;
        }

        if (value == null) {
            removeAttribute(key);
        } else {
            attributes.put(key, value);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.Service#getAttribute(java.lang.String)
     */
    @Override
    public synchronized Object getAttribute(String key) {
        if (key == null) {
            return null;
        }
        return attributes.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raldanor.common.service.Service#hasAttribute(java.lang.String)
     */
    @Override
    public synchronized boolean hasAttribute(String key) {
        if (key == null) {
            return false;
        }
        return attributes.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raldanor.common.service.Service#removeAttribute(java.lang.String)
     */
    @Override
    public synchronized void removeAttribute(String key) {
        if (key == null) {
            return;
        }
        attributes.remove(key);
    }

    /**
     * Copy the attributes not yet present from the given <code>service</code>
     *
     * @param service
     *            the source service
     */
    protected synchronized void copyAttributesFrom(Service service) {
        if (service instanceof BaseService) {
            final BaseService bs = (BaseService) service;
            for (final Map.Entry<String, Object> entry : bs.attributes.entrySet()) {
                if (!hasAttribute(entry.getKey())) {
                    setAttribute(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reset error and output buffers.
     */
    protected void resetBuffers() {
        stdoutBuffer = new StringBuilder();
        profileStderrBuffer = new StringBuilder();
        stderrBuffer = new StringBuilder();
    }

    @Override
    public void setWantsEndDelimiter(boolean isWanted) {
        this.wantsEndDelimiter = isWanted;
    }

    @Override
    public void setWantsStartDelimiter(boolean isWanted) {
        this.wantsStartDelimiter = isWanted;
    }

    @Override
    public boolean wantsEndDelimiter() {
        return wantsEndDelimiter;
    }

    @Override
    public boolean wantsStartDelimiter() {
        return wantsStartDelimiter;
    }

}
