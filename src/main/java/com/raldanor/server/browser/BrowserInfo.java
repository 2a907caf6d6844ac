/*
 * Turns a parsed user agent into a fixed record of browser name, version, major version and agent
 * class, lowercasing all but the major version. isBrowser checks the class text; equality and
 * hashing use only name and version; writeTo copies name and version into Properties without
 * replacing existing keys.
 */
package com.raldanor.server.browser;

import java.util.Properties;

import nl.basjes.parse.useragent.UserAgent;

public class BrowserInfo {

  public static final String NAME    = "ef.browser.name";
  public static final String VERSION = "ef.browser.version";

  private final String name;
  private final String agentClass;
  private final String version;
  private final String majorVersion;

  public BrowserInfo(final UserAgent userAgent) {
    // Lowercasing here lets equals and isBrowser compare without regard to case; majorVersion is
    // kept exactly as returned.
    this.name         = userAgent.get("AgentName").getValue().toLowerCase();
    this.agentClass   = userAgent.get("AgentClass").getValue().toLowerCase();
    this.version      = userAgent.get("AgentVersion").getValue().toLowerCase();
    this.majorVersion = userAgent.get("AgentVersionMajor").getValue();
  }

  public String name() {
    return this.name;
  }

  public String version() {
    return this.version;
  }

  public String majorVersion() {
    return this.majorVersion;
  }

  public boolean isBrowser() {
    // A substring test, so any class whose lowercased text contains "browser", such as "browser
    // webview", counts.
    return agentClass.contains("browser");
  }

  public boolean isNotBrowser() {
    return !isBrowser();
  }

  @Override
  public String toString() {
    return String.format(
            "BrowserInfo[name=%s, version=%s, class=%s]",
            name(),
            version(),
            agentClass
    );
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof BrowserInfo) {
      final BrowserInfo bi = (BrowserInfo) obj;
      // agentClass and majorVersion are ignored, which matches hashCode summing the same two
      // hashes.
      return name().equals(bi.name()) && version().equals(bi.version());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return name().hashCode() + version().hashCode();
  }

  public void writeTo(final Properties properties) {
    if (properties == null) {
      return;
    }
    // Existing values win, so a name or version the caller already set is kept.
    if (properties.getProperty(NAME) == null) {
      properties.setProperty(NAME, this.name());
    }
    if (properties.getProperty(VERSION) == null) {
      properties.setProperty(VERSION, this.version());
    }
  }
}
