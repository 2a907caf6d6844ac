/*
 * Static helpers for rfb options. One extracts the path part of a vroot URI; the other keeps a
 * parsed copy of the colon-separated path blacklist from the fm plugin configuration. The property
 * is read on every call, but the path list is rebuilt only when the string changes.
 */
package com.raldanor.server.services;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.PluginConf;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class RfbOptionHelper {

    private RfbOptionHelper() {
    }

    private static final String RFB_BROWSE_BLACKLIST = "FM_BROWSE_BLACKLIST";
    /**
     * Raw blacklist string that was last parsed. It is volatile so the unlocked comparison sees
     * the latest value, and starting at "" means an empty property keeps the initial empty list.
     */
    private static volatile String rfbVrootBlackString = "";
    private static List<Path> rfbVrootBlackList = new ArrayList<Path>();
    private static final Object lock = new Object();

    static List<Path> getVrootBlackList() {
    String newVrootBlackString = getBlacklistProperty();
    if (!rfbVrootBlackString.equals(newVrootBlackString)) {
      synchronized (lock) {
        // The second comparison under the lock stops two threads from both rebuilding the list
        // after a single change.
        if (!rfbVrootBlackString.equals(newVrootBlackString)) {
          List<Path> newRfbVrootBlackList = new ArrayList<Path>();
          rfbVrootBlackString = newVrootBlackString;
          // Entries are separated by colons; an entry that is not a valid path is logged and
          // skipped rather than failing the whole list.
          for(String path : rfbVrootBlackString.split(":")) {
            try {
              newRfbVrootBlackList.add(Paths.get(path));
            }catch (InvalidPathException ipe) {
              getLog().error(String.format("Unable to build path from string (%s)", path));
            }
          }
          // The new list is assigned only once it is complete, so callers never see a partly built
          // list.
          rfbVrootBlackList = newRfbVrootBlackList;
        }
        }
      }
    return rfbVrootBlackList;
    }

    private static String getBlacklistProperty() {
      PluginConf fmConf = new PluginConf("fm");
    return fmConf.getProperties().getProperty(RFB_BROWSE_BLACKLIST, "");
    }

    static Path getVrootPath(String vrootString) {
      int vrootIndex = -1;
        int protocolIndex = -1;
    Path vrootPath;
        if (!Utils.isVoid(vrootString) && ((protocolIndex = vrootString.indexOf("://")) > 0)) {
            if ((vrootIndex = vrootString.indexOf("/", protocolIndex + 3)) > -1) {
                String vrootPathString = vrootString.substring(vrootIndex);
              vrootPath = Paths.get(vrootPathString);
            } else {
                if(vrootString.length() == protocolIndex + 3) {
                    vrootPath = Paths.get("/");
                  getLog().warn(String.format("Attribute vroot (%s) doesn't contain a valid path, using (/)", vrootString));
                } else if ("file".equals(vrootString.substring(0, protocolIndex))) {
                  if (vrootString.startsWith("$", protocolIndex + 3)) {
                    vrootPath = Paths.get(vrootString.substring(protocolIndex + 3));
                  } else {
                    vrootPath = Paths.get("/");
                    getLog().warn(String.format("Attribute vroot (%s) doesn't contain a valid path, using (/)", vrootString));
                  }
                } else {
                    vrootPath = Paths.get("");
                }
            }
        } else if(Utils.isVoid(vrootString)) {
            vrootPath = Paths.get("/");
        } else {
            vrootPath = Paths.get("/");
          getLog().warn(String.format("Attribute vroot (%s) is not a valid URI, using (/) as path", vrootString));
        }

        if (getLog().isDebugEnabled()) {
          getLog().debug(String.format("Attribute vroot (%s), extracted vroot path (%s)", vrootString, vrootPath));
        }
      return vrootPath;
    }
    private static Log getLog() {
        return LogFactory.getLog(RfbOptionHelper.class);
    }
}
