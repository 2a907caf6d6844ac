package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

public class DefaultRaldaNorVersion implements RaldaNorVersion{
  /**
   * @return the current EF version.
   */
  @Override
  public String getVersion() {
    // Returns the build constant unchanged. getMaj splits this value.
    return Version.VERSION;
  }
}
