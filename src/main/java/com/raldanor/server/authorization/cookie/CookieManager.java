package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Service that manages the EF cookie.
 */
public final class CookieManager {

  /**
   * Hash Map that contain cookie token and values.
   */
  private static final Map<String, CookieTableValue> cookieTable = new HashMap<String, CookieTableValue>();

  /**
   * Hash Map that contain cookie serie id definition.
   */
  private static final Map<String, String> serieIDTable = new HashMap<String, String>();

  /**
   * Define cookie login name for cookie.
   */
  public static final String COOKIE_LOGIN_NAME = "EFLoginCookie";

  /**
   * Constructor to Avoid initialization.
   */
  private CookieManager() {
    // Nothing To Do
  }

  /**
   * Inner class that handle the value of cookieTable.
   */
  public static class CookieTableValue {
    /**
     * The username of the RaldaNor session.
     */
    private final String username;
    /**
     * The serie identification code of cookie.
     */
    private final String serieID;
    /**
     * The expiration time in seconds.
     */
    private final long expirationTime;

    /**
     * The internal constructor.
     *
     * @param username
     * @param serieID
     * @param expirationTime
     */
    private CookieTableValue(final String username, final String serieID, final long expirationTime) {
      // All fields are final, so an entry is never modified. Renewal replaces it under a new
      // token.
      this.username = username;
      this.serieID = serieID;
      this.expirationTime = expirationTime;
    }

    /**
     * The method verify if cookie is expired.
     *
     * @return boolean true if is expired
     */
    public boolean isExpired() {
      // expirationTime is in epoch seconds. Created at 1,000,000 with age 3600, the entry expires
      // after 1,003,600. With age 0 it expires once the clock passes the creation second.
      return System.currentTimeMillis() / 1000 > expirationTime;
    }

    public String getUsername() {
      return username;
    }

    public String getSerieID() {
      return serieID;
    }
  }

  /**
   * The method build a new cookie for the corrispondent user.
   *
   * @param user
   * @param useragent
   * @param response
   */
  public static synchronized void createCookie(final User user, final String useragent, final HttpServletResponse response) {
    // get username
    String username = user.getUsername();
    // generate cookie token
    String token = generateToken();
    // generate cookie serieID
    String serie = generateSerie(username);
    // generate cookie dataHash
    String cookieDataHash = digestMD5(username + "." + serie + "." + useragent);

    // create EFLoginCookie with cookie data
    Cookie cookie = new Cookie(COOKIE_LOGIN_NAME, token + "." + cookieDataHash);
    // calc cookie age in seconds
    int cookieAge = getCookieConfig();
    // if cookieAge is >0 add cookie age
    if (cookieAge > 0) {
      // set expiration cookie
      cookie.setMaxAge(cookieAge);
    }
    // set path
    cookie.setPath("/" + Utils.getRootContext());
    // add cookie to response
    // EF Client side
    response.addCookie(cookie);

    // cookie expiration time
    CookieTableValue cookieTableValue = new CookieTableValue(username, serie, System.currentTimeMillis() / 1000
        + cookieAge);
    // write new value to cookieTable Map
    cookieTable.put(token, cookieTableValue);
  }

  /**
   * MD5 digest function.
   *
   * @param cookieData
   * @return String cookieDataHash
   */
  public static String digestMD5(final String cookieData) {

    String cookieDataHash = null;
    try {
      MessageDigest md;
      md = MessageDigest.getInstance("MD5");
      md.reset();
      // getBytes uses the platform default charset, so non-ASCII usernames can hash differently
      // under JVMs with different defaults.
      md.update(cookieData.getBytes());

      byte[] cookieDataDigest = md.digest();

      // Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so the loop pads
      // to 32 hex digits; a digest starting 0x0a yields 31 digits, padded to "0a...".
      cookieDataHash = new BigInteger(1, cookieDataDigest).toString(16);
      while (cookieDataHash.length() < 32) {
        cookieDataHash = "0" + cookieDataHash;
      }

    } catch (NoSuchAlgorithmException e) {
      Log log = LogFactory.getLog(CookieManager.class.getName());
      log.error("The digest MD5 process failed.", e);
    }

    // Returns null only when the MD5 algorithm is unavailable.
    return cookieDataHash;
  }

  /**
   * Generate a random cookie token for authentication purpose.
   *
   * @return The cookie value.
   */
  private static String generateToken() {
    // A random UUID is hex and hyphens with no dots, so it survives the "." split of the cookie
    // value.
    return UUID.randomUUID().toString();
  }

  /**
   * Load serie ID information for a single user.If no cookie exists before, create a new random one.
   *
   * @param username The username.
   * @return the serie ID of the user
   */
  private static synchronized String generateSerie(final String username) {
    // Each user has one serie, shared by all of that user's tokens until removeUsernameSerieID.
    // Tokens for the same user and User-Agent therefore have equal hashes.
    String serieID = serieIDTable.get(username);
    if (Utils.isVoid(serieID)) {
      serieID = generateToken();
      serieIDTable.put(username, serieID);
    }
    return serieID;
  }

  /**
   * Delete EF cookie from client side.
   *
   * @param response
   */
  public static void deleteCookie(final HttpServletResponse response) {
    // Create a new Cookie
    Cookie cookie = new Cookie(COOKIE_LOGIN_NAME, "");
    // Set age as 0 day
    cookie.setMaxAge(0);
    // set path
    cookie.setPath("/" + Utils.getRootContext());
    // add to response
    response.addCookie(cookie);
  }

  /**
   * Renew the cookie if requested.
   *
   * @param cookieToken
   * @param user
   * @param useragent
   * @param response
   */
  public static synchronized void renewCookie(final String cookieToken, final User user, final String useragent,
      final HttpServletResponse response) {
    // remove element from cookieTable Map
    cookieTable.remove(cookieToken);
    // You have to renew the cookie first of all delete and then create
    deleteCookie(response);
    // The old token is removed before the new one is stored. The clearing cookie and the new
    // cookie go into the same response, clearing first.
    createCookie(user, useragent, response);
  }

  /**
   * Get CookieTableValue value.
   *
   * @param cookieToken
   * @return CookieTableValue cookieTableValue
   */
  public static synchronized CookieTableValue getCookieTableValue(final String cookieToken) {
    return cookieTable.get(cookieToken);
  }

  /**
   * Get Collection Values.
   *
   * @return Collection cookieTableValuesCollection
   */
  public static synchronized Collection<CookieTableValue> getCookieTableValues() {
    // This returns the map's live values view, not a copy. Removing through its iterator removes
    // entries from cookieTable.
    return cookieTable.values();
  }

  /**
   * Remove username and serieID from table.
   *
   * @param username
   */
  public static synchronized void removeUsernameSerieID(final String username) {
    // Only the serie mapping is removed. Existing table entries keep the serie they were created
    // with.
    serieIDTable.remove(username);
  }

  /**
   * Get cookie age information from configuration.
   *
   * @return The cookie age in seconds from the EF_LOGIN_COOKIE property. If the value is absent or is malformed then return 0.
   */
  public static int getCookieConfig() {
    // The value is the age in seconds from EF_LOGIN_COOKIE, for example "3600" for one hour.
    // Absent or non-numeric gives 0, and createCookie sets no max age for 0 or less.
    int value = 0;
    try {
      value = Integer.parseInt(Utils.getProperty("EF_LOGIN_COOKIE", "0"));
    } catch (NumberFormatException nfe) {
      // return default value if there is an exception
      value = 0;
    }
    return value;
  }
}
