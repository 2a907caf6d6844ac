package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The EF Cookie Authorization Service.
 */
public final class CookieAuthorizationService extends AbstractAuthorizationService {
  /**
   * The Serial ID.
   */
  private static final long serialVersionUID = 8742407818975397759L;
  /**
   * Variable indicating result of the authentication process.
   */
  private boolean authSuccess = false;

  /**
   * Template for the returning XML document.
   */
  private static final String AUTH_XML =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n"
          + "<ef:result>\n" + "%s\n" + "</ef:result>\n" + "</ef:auth>";

  /**
   * Nothing to initialize.
   */
  @Override
  public void init(final String servletPath, final HttpServletRequest request) {
    // Nothing To Do
  }

  /**
   * Reasons why access is denied.
   */
  public enum NoAuthReason {

    /**
     * The cookie has been stolen
     */
    stolen {
      // The message of the given reason is added as the error text when no user is passed to the
      // constructor.
      @Override
      String getErrorMessage() {
        return "The authentication process failed, the cookie has been stolen.\n"
            + " This means that somebody else login to your account.";
      }
    },
    /**
     * There was a force login attack
     */
    attack {
      @Override
      String getErrorMessage() {
        return "The authentication process failed, the cookie is invalid.\n"
            + " This means you are trying to force login, your action will be reported to admin.";
      }
    },
    /**
     * The cookie is expired
     */
    expired {
      @Override
      String getErrorMessage() {
        return "The authentication process failed, the cookie is expired.\n"
            + " This means you are trying to authenticate with an expired cookie.";
      }
    },

    /**
     * No specific reason
     */
    none {
      // Used when authorization failed without a more specific cause.
      @Override
      String getErrorMessage() {
        return "The authentication process failed.";
      }
    };

    abstract String getErrorMessage();
  }

  /**
   * A null user always produces FAILURE with the reason's message. Any non-null user produces
   * SUCCESS and the reason is ignored. authority becomes the parent's tag.
   */
  public CookieAuthorizationService(final User user, final NoAuthReason noAuthReason, final String authority) {
    super(authority);
    // without a user the authentication failed
    if (user == null) {
      addErrorMessage(noAuthReason.getErrorMessage(), this + " user is null");
      setCode(FAILURE);
      authSuccess = false;
    } else {
      setCode(SUCCESS);
      setUser(user);
      authSuccess = true;
    }

  }

  @Override
  protected String createDefaultLogin() {
    // Cookie authorization returns no login document content.
    return "";
  }

  /**
   * @see com.raldanor.server.authorization.AbstractAuthorizationService#createDefaultBin()
   */
  @Override
  protected String createDefaultBin() {
    return "";
  }

  /**
   * Generate the XML Document containing the result.
   *
   * @param success if is true is the operation has success.
   * @return The content of the XML Document.
   */
  static String autenticationResult(final boolean success) {
    // true fills the result with "<ef:grant />" and false with "<ef:deny />", inside the ef:auth
    // template.
    return String.format(AUTH_XML, success ? "<ef:grant />" : "<ef:deny />");
  }

  /**
   * Returns the XML document with the authentication result.
   */
  @Override
  public Document getDocument() {
    try {
      // The result is set only in the constructor, and the document is rebuilt from the template
      // on every call. If parsing fails, an empty document is returned and the error is logged.
      return getParser().parse(new InputSource(new StringReader(autenticationResult(authSuccess))));
    } catch (Exception e) {
      getLog().error("The authentication process failed.", e);
      return getParser().newDocument();
    }
  }
}
