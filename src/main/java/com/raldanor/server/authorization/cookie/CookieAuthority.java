package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.common.authorization.Authority;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.authorization.cookie.CookieAuthorizationService.NoAuthReason;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *<p>
 * The EF Service Authority.
 * Interface used by framework to ask for a specific Authorization Service from an authority. An authority is responsible to handle the authorization-step: a service
 * request is brought to the proper authority, then a specific authorization service is provied and then the client is allowed or denied.
 * 
 */
public class CookieAuthority implements Authority {
  /* Authority Name */
  private String auhorityName = "";

  /**
   * Constructor
   * @param authorityName the authority name
   */
  public CookieAuthority(final String authorityName) {
    if (Utils.isVoid(authorityName)) {
      throw new IllegalArgumentException("Empty authority name");
    } else {
      this.auhorityName = authorityName;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthorizationService authorize(final String path, final HttpServletRequest request,
      final HttpServletResponse response) {
    // the access username
    User user = null;
    // reason why deny access
    NoAuthReason noAuthReason = NoAuthReason.none;
    // temp table value
    String cookieTableDataHash = null;
    // get useragent value from header
    String useragent = request.getHeader("User-Agent");
    // get simpleCookie value from cookie
    String cookieValue = getValueFromCookie(request);
    // if cookieValue is not null or empty
    if (!Utils.isVoid(cookieValue)) {
      // split cookie by point
      StringTokenizer st = new StringTokenizer(cookieValue, ".");
      // get first token
      String cookieToken = null;
      // get second token
      String cookieDataHash = null;
      try {
        cookieToken = st.nextToken();
      } catch (NoSuchElementException nsee) {
        cookieToken = "";
      }
      try {
        cookieDataHash = st.nextToken();
      } catch (NoSuchElementException nsee) {
        cookieDataHash = "";
      }
      if (getLog().isDebugEnabled()) {
        getLog().debug("cookie value split into token and dataHash");
      }
      // if cookieToken or cookieDataHash is null or empty
      if (Utils.isVoid(cookieToken) || Utils.isVoid(cookieDataHash)) {
        // delete cookie
        CookieManager.deleteCookie(response);
        // set reason if value is void
        noAuthReason = NoAuthReason.attack;
        // log debug message
        if (getLog().isDebugEnabled()) {
          getLog().debug("no match for cookie in EF cookie table. This is an attack");
        }
      } else {
        // get cookieTableValue from cookieTable hash map
        CookieManager.CookieTableValue cookieTableValue = CookieManager.getCookieTableValue(cookieToken);
        // if value is not null
        if (cookieTableValue != null) {
          // calc new hash var
          cookieTableDataHash = CookieManager.digestMD5(cookieTableValue.getUsername() + "."
              + cookieTableValue.getSerieID() + "." + useragent);
          // if hash is the same
          if (cookieTableDataHash.equals(cookieDataHash)) {
            // if - else cookie is not expired
            if (!cookieTableValue.isExpired()) {
              // get username
              String cookieTableUsername = cookieTableValue.getUsername();
              // create new user with username
              user = new User(cookieTableUsername);
              // set loginName
              user.setLoginName(cookieTableUsername);
              // renew cookie
              CookieManager.renewCookie(cookieToken, user, useragent, response);
              // write login in log if debug mode is active
              if (getLog().isInfoEnabled()) {
                getLog().debug("user (" + cookieTableUsername + ") authenticated via cookie");
              }
            } else {
              if (getLog().isDebugEnabled()) {
                getLog().debug("cookie is expired");
              }
              // delete cookie
              CookieManager.deleteCookie(response);
              // get reason
              noAuthReason = NoAuthReason.expired;
            }
          } else {
            if (getLog().isDebugEnabled()) {
              getLog().debug("cookie is present but dataHash doesn't match. This is an attack");
            }
            // delete cookie
            CookieManager.deleteCookie(response);
            // get reason
            noAuthReason = NoAuthReason.attack;
          }
        } else {
          // token unknown: a dataHash matching another entry of the table means the cookie was stolen

          // the table may change while it is searched: hold its lock
          synchronized (CookieManager.class) {
            // get collection values
            Collection<CookieManager.CookieTableValue> cookieTableValuesCollection = CookieManager
                .getCookieTableValues();
            // get iterator
            Iterator<CookieManager.CookieTableValue> itr = cookieTableValuesCollection.iterator();
            // init username var
            String usernameStolen = null;
            // loop for iterator
            while (itr.hasNext()) {
              CookieManager.CookieTableValue cookieTableValueItr = itr.next();
              cookieTableDataHash = CookieManager.digestMD5(cookieTableValueItr.getUsername() + "."
                  + cookieTableValueItr.getSerieID() + "." + useragent);
              if (cookieTableDataHash.equals(cookieDataHash)) {
                if (getLog().isDebugEnabled()) {
                  getLog().debug(
                      "cookie token is not present but dataHash have a match in the EF cookie table. The cookie was stolen");
                }
                // remove element from collection
                itr.remove();
                // save username in buffer string
                usernameStolen = cookieTableValueItr.getUsername();
                // delete cookie
                CookieManager.deleteCookie(response);
                // get reason
                noAuthReason = NoAuthReason.stolen;
              }
            }

            // if username is not null
            if (!Utils.isVoid(usernameStolen)) {
              int usernameCount = 0;
              // verify if there is another element with the same username
              for (CookieManager.CookieTableValue cookieTableValueItr : cookieTableValuesCollection) {
                if (usernameStolen.equals(cookieTableValueItr.getUsername())) {
                  usernameCount++;
                  break;
                }
              }
              // if there isn't other elements then remove also serieID from_table
              if (usernameCount == 0) {
                CookieManager.removeUsernameSerieID(usernameStolen);
              }
            }
          }

          // if reason is none
          if (noAuthReason == NoAuthReason.none) {
            if (getLog().isDebugEnabled()) {
              getLog().debug("no match for cookie in EF cookie table. This is an attack");
            }
            // delete cookie
            CookieManager.deleteCookie(response);
            // get reason
            noAuthReason = NoAuthReason.attack;
          }
        }

      }
    } else {
      if (getLog().isDebugEnabled()) {
        getLog().debug("no match for cookie in EF cookie table. This is an attack");
      }
      // delete cookie
      CookieManager.deleteCookie(response);
      // default reason is attack
      noAuthReason = NoAuthReason.attack;
      // log debug message
      if (getLog().isDebugEnabled()) {
        getLog().debug("cookie value is empty or null");
      }
    }
    // return CookieAuthorizationService
    return new CookieAuthorizationService(user, noAuthReason, auhorityName);
  }

  /**
   *
   * Get the simpleCookie value from request
   *
   * @param request the HTTP request
   * @return the login cookie value, or null if absent
   */
  private String getValueFromCookie(final HttpServletRequest request) {
    // init result simpleCookie cookie
    String cookieValue = null;
    // Get all cookies
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      // Extract value for simpleCookie
      for (Cookie cookie : cookies) {
        if (CookieManager.COOKIE_LOGIN_NAME.equals(cookie.getName())) {
          cookieValue = cookie.getValue();
          // break cookie
          break;
        }
      }
    }
    return cookieValue;
  }

  /**
   *
   * Get Log
   *
   * @return Log getLog
   */
  private Log getLog() {
    return LogFactory.getLog(getClass());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUsername(final HttpServletRequest request) {
    String cookieValue = getValueFromCookie(request);
    String useragent = request.getHeader("User-Agent");

    String username = "";
    if (!Utils.isVoid(cookieValue)) {
      StringTokenizer st = new StringTokenizer(cookieValue, ".");
      String cookieToken = null;
      String cookieDataHash = null;
      try {
        cookieToken = st.nextToken();
      } catch (NoSuchElementException nsee) {
        cookieToken = "";
      }
      try {
        cookieDataHash = st.nextToken();
      } catch (NoSuchElementException nsee) {
        cookieDataHash = "";
      }
      if (!Utils.isVoid(cookieToken) && !Utils.isVoid(cookieDataHash)) {
        CookieManager.CookieTableValue cookieTableValue = CookieManager.getCookieTableValue(cookieToken);
        if (cookieTableValue != null) {
          String cookieTableDataHash = CookieManager.digestMD5(cookieTableValue.getUsername() + "."
              + cookieTableValue.getSerieID() + "." + useragent);
          if (cookieTableDataHash.equals(cookieDataHash) && !cookieTableValue.isExpired()) {
            username = cookieTableValue.getUsername();
          }
        }
      }
    }

    return username;
  }

}
