package com.raldanor.server.browser;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.UserAgentAnalyzer;

public class DetectBrowser {

  private static final String USER_AGENT = "User-Agent";

  /**
   * Limits both the analyzer's own cache and BROWSER_INFO_MAP.
   */
  private static final int CACHE_SIZE = 10000;

  private static final ConcurrentHashMap<String, BrowserInfo> BROWSER_INFO_MAP = new ConcurrentHashMap<>();
  private static final UserAgentAnalyzer                      USER_AGENT_ANALYZER
      = UserAgentAnalyzer.newBuilder()
                                             .withFields(
                                                 "AgentName",
                                                 "AgentVersion",
                                                 "AgentVersionMajor",
                                                 "AgentClass"
                                             )
                                             .useJava8CompatibleCaching()
                                             .withCache(CACHE_SIZE)
                                             .hideMatcherLoadStats()
                                             .build();


  private DetectBrowser() {
    // no-op
  }

  /**
   * Detect the Browser that contacted raldanor.
   *
   * @param request the servlet request from where the browser info will come.
   * @return the BrowserInfo details
   */
  public static BrowserInfo parse(final HttpServletRequest request) {
    String userAgent = request.getHeader(USER_AGENT);

    // ConcurrentHashMap rejects null keys, so a missing header is parsed as the empty agent.
    if (userAgent == null) {
      userAgent = "";
    }

    return parse(userAgent);
  }

  /**
   * Detect the Browser that contacted raldanor.
   *
   * @param userAgent the user agent string to parse
   * @return the BrowserInfo details
   */
  public static BrowserInfo parse(final String userAgent) {
    BrowserInfo info = BROWSER_INFO_MAP.get(userAgent);
    if (info != null) {
      return info;
    }
    info = new BrowserInfo(USER_AGENT_ANALYZER.parse(userAgent));
    // Once the map holds 10000 entries, new agents are parsed on every call and not stored.
    if (BROWSER_INFO_MAP.size() < CACHE_SIZE) {
      final BrowserInfo previous = BROWSER_INFO_MAP.putIfAbsent(userAgent, info);
      // If another thread stored the same agent first, its instance is returned so callers share
      // one object.
      if (previous != null) {
        return previous;
      }
    }
    return info;
  }

}
