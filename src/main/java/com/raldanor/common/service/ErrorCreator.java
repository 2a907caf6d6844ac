/*
 * Turns a failure while handling a BaseService into an error node. It logs the throwable and
 * writes an ef:error-xml report with service details, stdout and any stderr into a file in the
 * errors directory. It then returns the node of an ErrorService whose error number is the middle
 * part of that file's name. File names come from the current TID, with a temporary name as
 * fallback. If writing the report fails, the file is deleted and the error node is built without a
 * number.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ErrorCreator
{
    //////// CONSTRUCTORS
    private ErrorCreator()
    {
        //not enabled
    }

    ////////
    static Node createErrorNode(final BaseService service,
                                final Throwable t,
                                final String message)
    {
        // Logged before any file work, so the cause is recorded even when no report can be
        // written.
        service.getLog().error("parsing contents", t);
        final File xmlErrorFile = createXMLErrorFile();
        try {
            writeXML(service, xmlErrorFile);
            return createErrorService(service, message, xmlErrorFile).toNode();
        }
        catch (final Exception e) {
            // Any failure while writing or building drops the partial file. A failed delete only
            // logs a warning, and the caller still gets an error node, just without an error
            // number.
            if (!xmlErrorFile.delete() && getLog().isWarnEnabled()) {
                getLog().warn(String.format("unable to delete '%s'", xmlErrorFile));
            }
            return createErrorService(service, message).toNode();
        }
    }
    ////////
    /**
     * Creates the error file, named after the current TID when available,
     * so that the error number is the TID.
     */
    private static File createXMLErrorFile() {
        File xmlErrorFile = null;
        // mkdir creates only the last directory level. If it fails the method carries on, the
        // later write fails inside createErrorNode's try, and that falls back to a numberless
        // error.
        final File errorDir = Utils.getErrorsDir();
        if (!errorDir.exists()) {
            // the error directory does not exist: try to recreate
            if (!errorDir.mkdir()) {
                getLog().error(String.format("EF errors directory (%s) doesn't exist and cannot be created.", errorDir));
            }
        }

        // first: unique TID
        final String tid = LoggingContext.getCurrentLoggingContext().get("TID");
        // if there is a tid, the file is named after it
        if (tid != null) {
            // Example: TID abc123 gives error.abc123.xml, whose error number becomes abc123.
            xmlErrorFile = new File(errorDir, "error." + tid + ".xml");
        }
        // no TID, or a previous error with the same TID:
        // we reserve a temporary filename
        if ((xmlErrorFile == null) || xmlErrorFile.exists()) {
            // Also taken when the TID file already exists, so an earlier report for the same TID
            // is not overwritten by this one.
            xmlErrorFile = createTempErrorFile(errorDir);
        }
        // Reports are removed when the JVM exits normally, so they last only for this process's
        // lifetime.
        xmlErrorFile.deleteOnExit();
        return xmlErrorFile;
    }

    private static File createTempErrorFile(final File dir) {
        File tempFile;
        try {
            // createTempFile creates a new file with a unique name between the "error." prefix and
            // the ".xml" suffix, so createErrorService still finds both dots.
            tempFile = File.createTempFile("error.", ".xml", dir);
        }
        catch (final IOException ignore) {
            // fall back to a timestamp-based filename
            tempFile = new File(dir, "error." + System.currentTimeMillis() + ".xml");
        }
        return tempFile;
    }

    private static void writeXML(final BaseService service,
                                 final File file)
            throws Exception
    {
        // The root is attached to the document before its children, and only the root element is
        // serialized at the end.
        final Document document = service.getParser().newDocument();
        final Element root = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                                      "ef:error-xml");
        document.appendChild(root);
        root.appendChild(createServiceInformation(service, document));
        root.appendChild(createStdoutElement(service, document));
        appendErrorBuffers(service, document, root);
        writeTo(file, root);
    }

    private static Element createServiceInformation(final BaseService service, final Document document)
    {
        final Element serviceInformation = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                                                                    "ef:service-information");
        serviceInformation.setAttribute("uri", service.URI());
        // type records the output type of the service's action, the same value the resulting
        // ErrorService uses.
        serviceInformation.setAttribute("type", service.action().outputType());
        serviceInformation.appendChild(createDateElement(document));
        serviceInformation.appendChild(createTidElement(document));
        serviceInformation.appendChild(createUserElement(service, document));
        serviceInformation.appendChild(createLoginNameElement(service, document));
        return serviceInformation;
    }

    private static Element createDateElement(final Document document)
    {
        final Element date = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:date");
        date.appendChild(document.createTextNode(new Date().toString()));
        return date;
    }

    private static Element createTidElement(final Document document)
    {
        final Element tid = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:tid");
        String tidString = LoggingContext.getCurrentLoggingContext().get("TID");
        if(tidString == null)
        {
            // Used when the logging context has no TID; as a text node its angle brackets are
            // escaped on output.
            tidString = "<Unknown>";
        }
        tid.appendChild(document.createTextNode(tidString));
        return tid;
    }

    private static Element createUserElement(final BaseService service, final Document document)
    {
        final Element user = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user");
        user.appendChild(document.createTextNode(service.getUser().getUsername()));
        return user;
    }

    private static Element createLoginNameElement(final BaseService service, final Document document)
    {
        final Element loginName = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");
        loginName.appendChild(document.createTextNode(service.getUser().getLoginName()));
        return loginName;
    }

    private static Element createStdoutElement(final BaseService service, final Document document)
    {
        final Element stdout = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:stdout");
        // Stdout is wrapped in CDATA so markup-like content stays literal; the stderr buffers
        // below use escaped text nodes instead.
        stdout.appendChild(document.createCDATASection(service.stdoutBuffer.toString()));
        return stdout;
    }

    private static void appendErrorBuffers(final BaseService service, final Document document, final Element root)
    {
        // Each stderr element is added only when the service reports content for it, so a report
        // may have neither, either or both.
        if (service.isThereApplicationStderr())
        {
            Element stderr = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:stderr");
            stderr.appendChild(document.createTextNode(service.stderrBuffer.toString()));
            root.appendChild(stderr);
        }
        if (service.isThereProfileStderr())
        {
            Element stderr = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:profile-err");
            stderr.appendChild(document.createTextNode(service.profileStderrBuffer.toString()));
            root.appendChild(stderr);
        }
    }

    private static void writeTo(final File file, final Element root)
            throws Exception
    {
        // try-with-resources closes the writer even when writing fails; FileWriter encodes with
        // the platform default charset.
        try (final FileWriter fw = new FileWriter(file)) {
            fw.write(XMLUtils.nodeToString(root));
            fw.flush();
        }
    }

    ////////
    private static Service createErrorService(final BaseService service, final String msg)
    {
        // Used when no report exists; errorNumber is null, so ErrorService.toNode leaves out
        // ef:error-number.
        return new ErrorService(msg, null, null,
                                service.action().outputType(),
                                null, service);
    }

    private static Service createErrorService(final BaseService service,
                                              final String msg,
                                              final File xmlErrorFile)
    {
        // The number is the text between the first and last dot. error.abc123.xml gives abc123,
        // and a TID containing dots keeps them: error.a.b.xml gives a.b.
        String errorNumber = xmlErrorFile.getName();
        try {
            errorNumber = errorNumber.substring(errorNumber.indexOf(".") + 1,
                                                errorNumber.lastIndexOf("."));
        }
        catch (final IndexOutOfBoundsException ioobe) {
            // A name with a single dot, e.g. error.xml, makes begin 6 exceed end 5, so substring
            // throws and no number is reported.
            errorNumber = null;
        }
        return new ErrorService(msg, null, null,
                                service.action().outputType(),
                                errorNumber, service);
    }

    ////////
    private static Log getLog()
    {
        return LogFactory.getLog(ErrorCreator.class);
    }
}
