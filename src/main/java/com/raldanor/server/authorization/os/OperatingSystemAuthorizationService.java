package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * Service with a fixed username and password form; the script receives both on stdin, each
 * NUL-terminated.
 */
public class OperatingSystemAuthorizationService extends
		AbstractAuthorizationService {

	/** Standard Serial Version UID. */
	private static final long serialVersionUID = -4212362983067055257L;

	/** Space. */
	protected static final String SPACE = " ";

	/** Close Angle Bracket. */
	protected static final String CLOSE_ANGLE_BRACKET = ">";

	/** <ef:login. */
	protected static final String OPENING = "<ef:login";

	/** The title. */
	protected static final String TITLE = "title=\"Login to the operating system\"";

	/** The username and password. */
	protected static final String CREDENTIALS = "  <ef:signature label=\"Username:\" type=\"text\" id=\""
			+ "_username"
			+ "\"/>\n"
			+ "  <ef:signature label=\"Password:\" type=\"password\" id=\""
			+ "_password" + "\"/>";

	/** The XML closure. */
	protected static final String CLOSURE = "</ef:login>";

	/**
	 * The trailing space is kept in the command returned by createCommandScript.
	 */
	private static final String AUTH_EXEC = "ef.auth ";

	/**
	 * Creates an OperatingSystemAuthorizationService instance.
	 * 
	 * @param name
	 *            the name of this class
	 */
	public OperatingSystemAuthorizationService(String name) {
		super(name);
	}

	/**
	 * Returns the String representation of the OperatingSystem Authorization
	 * Service. <br>
	 * 
	 * <br>
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public String toString() {
		return "OperatingSystemAuthorizationService";
	}

	/**
	 * 
	 * @see AbstractAuthorizationService#createCommandScript()
	 * 
	 *      {@inheritDoc}
	 */
	@Override
	protected String createCommandScript() {
		return bin() + AUTH_EXEC;
	}

	@Override
	protected String createDefaultLogin() {
		// Yields "<ef:login title=... xmlns:ef=...>", the two signature lines, then "</ef:login>";
		// subclasses can replace any piece.
		return createOpening() + SPACE + createTitle() + SPACE
				+ createNameSpace() + CLOSE_ANGLE_BRACKET + "\n"
				+ createCredentials() + "\n" + createClosure();
	}

	/**
	 * Creates the XML opening.
	 * 
	 * @return the line <ef:login
	 */
	protected String createOpening() {
		return OPENING;
	}

	/**
	 * Creates the XML title attribute.
	 * 
	 * @return a default title attribute
	 */
	protected String createTitle() {
		return TITLE;
	}

	/**
	 * Creates the XML namespace declaration.
	 * 
	 * @return a default XML namespace declaration
	 */
	protected String createNameSpace() {
		return "xmlns:" + "ef" + "=\""
				+ "http://www.raldanor.com/2000/RaldaNor" + "\"";
	}

	/**
	 * Creates a list of XML signatures.
	 * 
	 * @return the XML signatures
	 */
	protected String createCredentials() {
		return CREDENTIALS;
	}

	/**
	 * Creates the XML closure.
	 * 
	 * @return </ef:login>
	 */
	protected String createClosure() {
		return CLOSURE;
	}

	/**
	 * Initializes the OperatingSystem Authorization Service. <br>
	 * {@inheritDoc}
	 */
	@Override
	public void init(String uri, HttpServletRequest request) {
		super.init(uri, request);
		setURI(uri);
		setEnv("EF_AGENT", uriToAgent());
		String user = request.getParameter("_username");
		// Only an allowed user keeps the password. Every other case, including a missing username,
		// sets the error; only a non-void name gets a message.
		if (isAllowed(user)) {
			String pass = request.getParameter("_password");
			setUser(new User(user, pass, ""));
		} else {
			if (!Utils.isVoid(user)) {
				addErrorMessage(
						String.format("Username '%s' is invalid", user), this
								+ ".init");
				getLog().info("Username (" + user + ") is not allowed");
			}
			setError(true);
		}
		setEnv("EF_CONTEXT", name());
		// The password reaches the script only through writeUserData; the _password environment
		// entry is left empty.
		setEnv("_password", "");
	}

	/**
	 * Writes username and password in the external process.
	 * 
	 * @param proc
	 *            proc
	 */
	@Override
	protected void writeUserData(Process proc) throws IOException {
		User user = getUser();
		OutputStream outputStream = proc.getOutputStream(); // proc.getOutputStream
															// may return null
		if (outputStream != null) {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					outputStream));
			try {
				// Username then password, each terminated by '\0', for example "bob\0pw\0".
				out.write(user.getUsername() + '\0');
				out.write(user.getPassword() + '\0');
				out.flush();
			} finally {
				out.close();
			}
			// After writing, the stored password is replaced with "xxxxxx"; when there is no
			// stream it is kept.
			user.setPassword("xxxxxx");
		}
	}
}
