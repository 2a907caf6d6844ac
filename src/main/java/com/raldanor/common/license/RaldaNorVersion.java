package com.raldanor.common.license;

public interface RaldaNorVersion {

  /**
   * @return the EF version.
   */
  String getVersion();

  /**
   * @return the EF major version. i.e: For EF version: Maj.Min.Bug.Fix -> MAJ
   */
  default String getMaj() {
    final String release = getVersion();
    // Everything before the first dot: "7.3.1" gives "7". With no dot, the whole version is
    // returned.
    return release.contains(".") ? release.substring(0, release.indexOf(".")) : release;
  }
}
