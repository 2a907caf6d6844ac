/*
 * Decides once per instance whether the host is an EC2 machine and caches the answer in isOnEC2.
 * The check runs only if the EF_DISABLE_EC2_CHECK setting does not disable it. It then passes if
 * the first line of the hypervisor UUID file starts with ec2 in any case, or if the first line of
 * the DMI sys_vendor file contains Amazon EC2. readContent turns a missing, unreadable or empty
 * file into an empty Optional, which counts as not EC2. readFirstLine and readEnvironmentVariable
 * are protected so tests can replace them.
 */
package com.raldanor.common.environment;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Optional;

/**
 * This detector is based on reading specific file contents looking for EC2.
 */
public class FileBasedEC2Detector implements EC2Detector {

    private static final String EC2_UUID_PATTERN = "ec2";
    private static final String EC2_VENDOR_PATTERN = "Amazon EC2";
    private static final String UUID_FILE = "/sys/hypervisor/uuid";
    private static final String SYS_VENDOR_FILE = "/sys/devices/virtual/dmi/id/sys_vendor";

    /**
     * Null until the first isRunningOnEC2 call; afterwards it holds the result, so the setting and
     * files are consulted at most once per instance.
     */
    private Boolean isOnEC2;

    @Override
    public boolean isRunningOnEC2() {

        if (isOnEC2 == null) {
            // Short-circuiting means no file is read when the check is disabled, and the vendor
            // file is read only if the UUID test fails.
            isOnEC2 = isEC2CheckEnabled() && (isEc2SystemUUID() || isEc2SystemVendor());
        }

        // Logged on every call, including those answered from the cached value.
        getLog().info(isOnEC2 ? "Running on EC2" : "Not running on EC2");
        return isOnEC2;

    }

    private boolean isTestEnvironment() {
        getLog().info("EF_EMULATE_EC2: " + System.getProperty("EF_EMULATE_EC2"));
        return Boolean.getBoolean("EF_EMULATE_EC2");
    }

    /**
     * Only a value equal to true, ignoring case, disables the check; null, empty or text such as
     * yes leaves it enabled.
     */
    private boolean isEC2CheckEnabled() {
        // when the variable is not defined we assume that the ec2 check should run
        return !"true".equalsIgnoreCase(readEnvironmentVariable("EF_DISABLE_EC2_CHECK"));
    }

    private boolean isEc2SystemUUID() {
        // Only the first line is examined, and lowercasing lets EC2 or Ec2 prefixes match as well.
        Optional<String> uuid = readContent(UUID_FILE);

        // UUID will start with ec2 on EC2 instance
        return uuid.map(uuidStr -> uuidStr.toLowerCase().startsWith(EC2_UUID_PATTERN)).orElse(false);
    }

    private boolean isEc2SystemVendor() {
        // Unlike the UUID test, this match is case-sensitive and may occur anywhere in the first
        // line.
        Optional<String> vendor = readContent(SYS_VENDOR_FILE);

        // sys_vendor will contain 'Amazon EC2' on EC2 instance
        return vendor.map(vendorStr -> vendorStr.contains(EC2_VENDOR_PATTERN)).orElse(false);
    }

    private Optional<String> readContent(String file) {
        try {
            getLog().debug(String.format("Attempting to read %s file", file));
            String firstLine = readFirstLine(file);
            // readLine gives null for an empty file, which becomes the empty Optional returned
            // below.
            if (firstLine == null) {
                getLog().debug(String.format("%s file is empty", file));
            }
            return Optional.ofNullable(firstLine);
        } catch (FileNotFoundException e) {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass; both failures end in an empty Optional.
            getLog().debug(String.format("Couldn't find %s file", file));
        } catch (IOException e) {
            getLog().debug(String.format("Couldn't read %s file", file));
        }
        return Optional.empty();
    }

    @VisibleForTesting
    protected String readFirstLine(String file) throws IOException {
        // The reader is closed as soon as the first line has been read.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            return br.readLine();
        }
    }

    @VisibleForTesting
    protected String readEnvironmentVariable(String variableName) {
        return Utils.getProperty(variableName);
    }
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
