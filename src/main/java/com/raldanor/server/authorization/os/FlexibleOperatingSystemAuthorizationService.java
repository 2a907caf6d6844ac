package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class FlexibleOperatingSystemAuthorizationService.
 */
public class FlexibleOperatingSystemAuthorizationService extends AbstractAuthorizationService {

	/** Default serial version UID. */
	private static final long serialVersionUID = 2010L;

	/** The Constant FLEXIBLE_CONTEXT. */
	final static String FLEXIBLE_CONTEXT = "os";

	/** The Constant FLEXIBLE_AUTH_SCRIPT. */
	final static String FLEXIBLE_AUTH_SCRIPT = "ef.auth";

	/** The login tag opening. */
	final static String EFLOGIN_OPEN = "<ef:login";

	/** The Constant SIGNATURE_TAG. */
	final static String SIGNATURE_TAG = "ef:signature";

	/** The Constant SPACE. */
	final static String SPACE = " ";

	/** The credential separator char. */
	protected char CREDENTIAL_SEPARATOR_CHAR = 0; // 0 char

	/** The tag signature struct vector. */
	ArrayList<TagSignatureStruct> credentialStructs = new ArrayList<TagSignatureStruct>();

	/** The credential values. */
	ArrayList<String> credentialValues = new ArrayList<String>();

	/**
	 * Creates a new FlexibleOperatingSystemAuthorizationService instance.
	 *
	 * @param authorityName the authority name.
	 */
	public FlexibleOperatingSystemAuthorizationService(String authorityName) {
		super(authorityName);
	}

	/** {@inheritDoc} */
	@Override
	public void init(String uri, HttpServletRequest request) {
		super.init(uri, request);
		setURI(uri);
		setEnv("EF_AGENT", uriToAgent());

		String user = getUsername(request);

		// The real password is never kept here; the user gets the placeholder "xxxxxx" and the
		// credentials go to the script instead. A void username sets no error in this branch.
		if (isAllowed(user)) {
			setUser(new User(user, "xxxxxx", ""));
		} else {
			if (!Utils.isVoid(user)) {
				setError(true);
				addErrorMessage(String.format("Username '%s' is invalid", user), this + ".init");
				getLog().info("Username (" + user + ") is not allowed");
			}
		}
		setEnv("EF_CONTEXT", FLEXIBLE_CONTEXT);

		// parseCredentials must run before getClientCredentials, which reads the signatures it
		// collects. Values are appended, so a second init on the same instance adds to the earlier
		// ones.
		parseCredentials();
		credentialValues.addAll(getClientCredentials(user, request));

	}

	/**
	 * Gets the client credentials.
	 *
	 * @param username the username
	 * @param request the request
	 * @return the client credentials
	 */
	protected List<String> getClientCredentials(String username, HttpServletRequest request) {
		List<String> credentialList = new ArrayList<String>();

		boolean credentialsPassed = false, credentialsNotPassed = false;
		String emptySignatureId = "";
		String emptySignatureLabel = "";
		// Request values are collected in signature order only up to the first void one. With
		// signatures a, b, c and b empty, the list is [a], the error is set, and "Missing
		// credentials" is added for both b and c. If the first is empty the list stays empty.
		for (int i = 0; i < credentialStructs.size(); ++i) {
			String signatureId = credentialStructs.get(i).id();
			String signatureLabel = credentialStructs.get(i).label();
			String credential = request.getParameter(signatureId);
			if (!Utils.isVoid(credential) && !credentialsPassed)
				credentialsPassed = true;
			if (Utils.isVoid(credential) && !credentialsNotPassed) {
				credentialsNotPassed = true;
				emptySignatureId = signatureId;
				emptySignatureLabel = signatureLabel;
			}
			if (credentialsNotPassed && credentialsPassed) {
				setError(true);
				addErrorMessage("Missing credentials", "");
				getLog().warn("Credential for ." + "login signature id(" + emptySignatureId + "), label ("
						+ emptySignatureLabel + ") is missing.");
			}
			if (credentialsPassed && !credentialsNotPassed) {
				credentialList.add(credential);
			}
		}
		// Any void credential marks an error, even when no value came before it.
		if (credentialsNotPassed) {
			setError(true);
		}
		return credentialList;
	}

	/**
	 * Retrieves the username from the request. It can be used to override the
	 * pre-configured user getParameter.
	 * 
	 * @param request request
	 * @return username username
	 */
	protected String getUsername(HttpServletRequest request) {
		return request.getParameter("_username");
	}

	/** {@inheritDoc} */
	@Override
	public void update(Process proc) {
		super.update(proc);
		if (!isThereStdout()) {
			addErrorMessage("No output has been received from the Authentication process", "");
			getLog().error("No output from authentication script (" + bin() + FLEXIBLE_AUTH_SCRIPT + ")");
		}
	}

	/**
	 * Parses the XML definition in order to find the <ef:signature/> definitions
	 */
	protected void parseCredentials() {
		Node loginNode = toNode(false);
		Element optionE;
		TagSignatureStruct tagSig;

		try {
			Document document = loginNode.getOwnerDocument();
			if (!loginNode.hasChildNodes()) {
				getLog().error("Authority login is empty");
				return;
			}
			// Searches the whole owner document, not just the login node, for ef:signature
			// elements; only ids that pass allowedOption are kept.
			NodeList nloption = document.getElementsByTagName(SIGNATURE_TAG);
			optionE = null;
			tagSig = null;

			for (int i = 0, length = nloption.getLength(); i < length; ++i) {
				Node currentN = nloption.item(i);

				if (currentN.getNodeType() == Node.ELEMENT_NODE) {
					optionE = (Element) currentN;

					tagSig = new TagSignatureStruct(optionE);
					if (allowedOption(tagSig.id()))
						credentialStructs.add(tagSig);
				}
			}
		} catch (Exception exception) {
			// On failure, signatures added before the exception stay in credentialStructs.
			if (getLog().isErrorEnabled())
				getLog().error("Unable to parse the login file for authority (" + name() + ")", exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String createCommandScript() {
		// bin() must end with a separator; createDefaultBin ends with "/", giving
		// ".../bin/ef.auth".
		return bin() + FLEXIBLE_AUTH_SCRIPT;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeUserData(Process proc) throws IOException {
		String credentials = getCredentialsString();
		OutputStream outputStream = proc.getOutputStream();
		// the process input stream can be null
		if (outputStream != null) {
			// Closing the writer closes the process input, so the script sees end of input after
			// the credentials. A null stream means nothing is written.
			try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream))) {
				out.write(credentials);
				out.flush();
			}
		}
	}

	/**
	 * Creates the XML title attribute.
	 *
	 * @return the title attribute
	 */
	protected String createTitle() {
		return "title=\"Login to the Portal\"";
	}

	/** {@inheritDoc} */
	@Override
	protected String createDefaultBin() {
		return Utils.expand("${EF_ROOT}/plugins/" + name() + "/bin/");
	}

	/** {@inheritDoc} */
	@Override
	protected String createDefaultLogin() {
		// The default login has no ef:signature elements, so with it parseCredentials finds none
		// and no credentials are sent.
		return "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login\" />";
	}

	/**
	 * Gets the credentials string.
	 *
	 * @return the credentials string
	 */
	protected String getCredentialsString() {
		// Each value is followed by the NUL separator and a null becomes a single space: ["bob",
		// null] gives "bob\0 \0", and no values give "".
		StringBuilder creds = new StringBuilder();
		try {
			for (String credentialValue : credentialValues) {
				if (credentialValue == null)
					credentialValue = SPACE;
				creds.append(credentialValue);
				creds.append(CREDENTIAL_SEPARATOR_CHAR);
			}
		} catch (Exception exc) {
			getLog().error("Unexpected error", exc);
		}
		return creds.toString();
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "FlexibleOperatingSystemAuthorizationService";
	}

}
