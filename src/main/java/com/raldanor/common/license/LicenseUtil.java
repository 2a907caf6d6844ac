/*
 * Holds the static helpers behind licensing: deciding whether licenses come from an RLM server or
 * a local license file, finding the PRO or ENT edition from either source, and building XML status
 * documents from license and token-allocation tables. `isUsingRlm` is checked on every product
 * lookup, so changing the EF_RLM_LICENSE property switches the source without a restart. The
 * default license file, in contrast, is loaded lazily on the first file-based lookup and cached in
 * a static field that only `resetForTest` clears. It also holds custom Base64 coding, packing of
 * properties into bytes, and string and IP parsing for license data.
 */
package com.raldanor.common.license;

import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.utils.RegexpUtil;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility methods for managing License.
 */
public final class LicenseUtil {

    /**
     * Version requested from RLM when fetching the available products.
     */
    public static final String RLM_DEFAULT_VERSION = "2024";

    /**
     * Pattern for the product feature names.
     */
    public static final String REGEXP_EF_PORTAL = "ef_portal.*";

    /**
     * Added to each day-only date parsed by `stringToDate`, so a license date means noon local
     * time of that day rather than its first instant.
     */
    private static final int LICENSE_GRACE_HOURS = 12;

    /**
     * The wildcard that `isIpAny` accepts in place of an address list; it is compared by exact
     * string equality.
     */
    private static final String ANY_ADDRESS = "*";

    private static final String REGEXP_DOT = "\\.";
    /**
     * A positive integer with no leading zero, so "0" and "07" do not match; it serves both as the
     * RLM port and as the test in `getExpirationFrom` for an expiration given as a count rather
     * than a date.
     */
    private static final String REGEXP_INT = "[1-9][0-9]*";
    /**
     * One IPv4 octet from 0 to 255. The last alternative also accepts forms padded with zeros such
     * as "007", and the alternatives are tried in the order written.
     */
    private static final String REGEXP_IP_BYTE = "(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})";
    private static final String REGEXP_IP = "(" + REGEXP_IP_BYTE + REGEXP_DOT + "){3}" + REGEXP_IP_BYTE;
    private static final String REGEXP_IP_RANGE = REGEXP_IP + "-" + REGEXP_IP_BYTE;
    /**
     * Two or more full addresses separated by commas, with any number of spaces allowed after each
     * comma.
     */
    private static final String REGEXP_IP_LIST = "(" + REGEXP_IP + ",( *))+" + REGEXP_IP;
    /**
     * A hostname label must start and end with a letter or digit and so has at least two
     * characters; a one-letter label such as "a" does not match.
     */
    private static final String REGEXP_HOSTNAME_PART = "[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]";
    private static final String REGEXP_HOSTNAME = REGEXP_HOSTNAME_PART + "(" + REGEXP_DOT + REGEXP_HOSTNAME_PART + ")*";
    /**
     * The RLM location form, e.g. "2764@lichost" or "2764@lic-01.corp"; a port of 0 or one with a
     * leading zero is refused by REGEXP_INT.
     */
    private static final String REGEXP_RLM_LICENSE_LOC = REGEXP_INT + "@" + REGEXP_HOSTNAME;

    /**
     * Formats the recomputed expiration dates written into status XML; it is one shared instance
     * used from a static method.
     */
    static final DateFormat DAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private LicenseUtil() {
    }

    /**
     * Check if EF uses RLM.
     *
     * @return {@code true} if EF uses RLM.
     */
    public static boolean isUsingRlm() {
        // An absent property defaults to the empty string, which the overload treats as file-based
        // licensing without logging anything.
        return isUsingRlm(Utils.getProperty("EF_RLM_LICENSE", ""));
    }

    /**
     * Checks the given {@code portAtServer} string.
     *
     * @param portAtServer The RLM license location in the form {@code <port>@<host>}.
     * @return {@code true} if portAtServer is valid.
     */
    static boolean isUsingRlm(final String portAtServer) {
        // An unset location is the normal file-based case and returns false quietly; only a value
        // that is set but malformed logs a warning.
        if (Utils.isVoid(portAtServer)) {
            return false;
        }
        if (!match(REGEXP_RLM_LICENSE_LOC, portAtServer)) {
            // The warning is logged again on each call, because callers such as
            // `getDefaultLicenseProduct` re-check the property every time.
            getLog().warn("EF_RLM_LICENSE property in the server.conf file is set but is not of required form <port>@<host>." +
                    "EF Portal will not use Reprise License Manager.");
            return false;
        }
        return true;
    }

    public static boolean isEnterprise() {

        // The context is looked up from Utils only when `isEnterprise(Supplier)` calls get, so the
        // lookup happens on every call.
        return isEnterprise(() -> (RaldaNorContext) Utils.locate(RaldaNorContext.class));
    }

    public static boolean isEnterprise(Supplier<RaldaNorContext> supplier) {
        // On EC2 the edition comes only from the ef.product property, and the license file or RLM
        // server is never consulted.
        if (supplier.get().isRunningOnEc2()) {
            final String efProduct = Utils.getProperty("ef.product");

            if (efProduct == null) {
                getLog().error("EF Portal is running on EC2 but the ef.product" +
                        " property in the server.conf file has not been set. " +
                        "Please set the property to either PRO or ENT.");
            }

            // The match is exact and case-sensitive, so "ent" or an unset property yields false,
            // i.e. PRO behaviour.
            return "ENT".equals(efProduct);
        } else {
            // Off EC2, the default product must end in a space followed by ENT. This holds for the
            // "... ENT" product names of license files and for the name `getProductName` returns
            // for an RLM feature ending in "ent".
            return match(".* ENT", getDefaultLicenseProduct());
        }
    }

    /**
     * Caches the default license file for all callers; it stays null while loading fails, so a
     * failed load is retried on the next file-based lookup.
     */
    private static LicenseFile defaultLicenseFile = null;
    /**
     * Names of the elements and attributes in the status document built by the two `getStatus`
     * methods and the element helpers below.
     */
    static final String EF_LICENSE_STATUS = "ef:license-status";
    static final String EF_LICENSE_LIST = "ef:license-list";
    static final String EF_LICENSE_STATISTICS = "ef:license-statistics";
    static final String EF_LICENSE = "ef:license";
    static final String EF_UNITS = "ef:units";
    static final String EF_RECLAIMS = "ef:reclaims";
    static final String EF_OWNER_LIST = "ef:owner-list";
    static final String EF_OWNER = "ef:owner";
    static final String EF_OWNER_NAME = "name";
    static final String EF_OWNER_LOGIN_NAME = "login-name";
    static final String EF_OWNER_TYPE = "type";
    static final String EF_OWNER_UNITS = "units";
    static final String EF_OWNER_SERVER = "server";
    static final String EF_OWNER_TYPE_USER = "user";
    static final String EF_OWNER_TYPE_HOST = "host";
    static final String EF_OWNER_TYPE_SYSTEM = "system";

    /**
     * Not part of API.
     */
    static void resetForTest() {
        // Clearing the cache makes the next file-based product lookup reload license.ef from the
        // current license path.
        defaultLicenseFile = null;
    }

    /**
     * Returns license product (RaldaNor PRO or ENT).
     *
     * @return License product.
     */
    private static String getDefaultLicenseProduct() {
        // The source is chosen again on each call, so RLM and file lookups can alternate if the
        // property changes at runtime.
        if (isUsingRlm()) {
            return getDefaultLicenseProductFromRlm();
        } else {
            return getDefaultLicenseProductFromLicenseFile();
        }
    }

    private static String getDefaultLicenseProductFromLicenseFile() {
        // Loads once. Any of the three load failures is logged and swallowed, leaving the cache
        // null so this call returns null.
        if (defaultLicenseFile == null) {
            try {
                // The file is always named license.ef inside the directory from `getLicensePath`.
                defaultLicenseFile = LicenseFile.load(getLicenseFile(getLicensePath() + File.separator + "license.ef"));
                final String s = "defaultLicenseFile: " + defaultLicenseFile.getPath();
                getLog().debug(s);
            } catch (LicenseFileNotFoundException e) {
                getLog().warn("Default license file does not exist: " + e.getMessage());
            } catch (InvalidLicenseException e) {
                getLog().warn("Default license file is not valid", e);
            } catch (InvalidLicenseAttributeException e) {
                getLog().warn("Default license file is not well-formed", e);
            }
        }

        String product = null;

        if (defaultLicenseFile != null) {
            String s = "defaultLicenseFile.getLicenseGroups: " + defaultLicenseFile.getLicenseGroups();
            getLog().debug(s);
            // Only the first license group in iteration order is used, so the file is expected to
            // hold at least one group.
            final LicenseGroup licenseGroup = defaultLicenseFile.getLicenseGroups().iterator().next();
            product = licenseGroup.getProduct();
            s = "defaultLicenseFile.firstGroup.product: " + product;
            getLog().debug(s);
        }

        return product;
    }

    private static String getDefaultLicenseProductFromRlm() {
        // If the server cannot be reached, `fetchAvailableProducts` returns null, `toTypedList`
        // turns that into an empty list, and `getProductName` then falls back to the PRO name.
        return getProductName(toTypedList(fetchAvailableProducts()));
    }

    /**
     * The handle is built from EF_RLM_LICENSE plus two empty strings. Callers own it and must
     * close it, as `fetchAvailableProducts` does in its finally block.
     */
    static RlmHandle createRlmHandle() throws SystemValidationException {
        try {
            return new RlmHandle(Utils.getProperty("EF_RLM_LICENSE"), "", "");
        } catch (RlmException e) {
            getLog().error("Could not checkout license: " + e.getMessage());
            // The RLM failure is rewrapped as a license exception so callers deal with a single
            // checked type.
            throw new SystemValidationException(
                    "Could not create RlmHandle: " + e.getMessage());
        }
    }

    /**
     * Returns the license product (RaldaNor PRO or ENT).
     *
     * @param licensePath License file path.
     * @return License product.
     */
    public static String getLicenseProduct(final String licensePath) {
        try {
            // Unlike the cached default lookup, this loads the given path fresh on each call.
            final LicenseFile licenseFile = LicenseFile.load(licensePath);
            final LicenseGroup licenseGroup = licenseFile.getLicenseGroups().iterator().next();
            String product = licenseGroup.getProduct();
            final String start = "RaldaNor ";
            // Drops the first nine characters whenever the product is longer than the
            // nine-character prefix, without checking that the prefix is actually there. A product
            // of nine characters or fewer is returned whole.
            if (product.length() > start.length()) {
                product = product.substring(start.length());
            }
            return product;
        } catch (LicenseFileNotFoundException e) {
            getLog().warn("Default license file does not exist", e);
        } catch (InvalidLicenseException e) {
            getLog().warn("Default license file is not valid", e);
        } catch (InvalidLicenseAttributeException e) {
            getLog().warn("Default license file is not well-formed", e);
        }
        // Every load failure degrades to the PRO edition rather than propagating.
        return "PRO";
    }

    /**
     * Return the license file.
     *
     * @param licensePath License file path.
     * @return License file.
     * @throws LicenseFileNotFoundException If there are errors with the specified file.
     */
    static File getLicenseFile(final String licensePath) throws LicenseFileNotFoundException {
        if (licensePath != null) {
            // The path goes through `Utils.expand` first, and the error message shows the expanded
            // form, which is the path actually tried.
            final String expandedLicensePath = Utils.expand(licensePath);
            final File license = new File(expandedLicensePath);
            // A file that exists but cannot be read is reported the same way as a missing one.
            if (license.exists() && license.canRead()) {
                return license;
            } else {
                throw new LicenseFileNotFoundException("Error loading the license file: " + expandedLicensePath);
            }
        } else {
            throw new LicenseFileNotFoundException("Missing license file");
        }
    }

    /**
     * License directory path.
     *
     * @return License directory path.
     */
    static String getLicensePath() {
        // The fallback is expanded before lookup, while a configured EF_LICENSE_PATH is returned
        // as set; `getLicenseFile` expands the full file path later in either case.
        return Utils.getProperty("EF_LICENSE_PATH", Utils.expand(LicenseConstants.DEFAULT_LICENSE_PATH));
    }

    /**
     * Converts from "yyyy-MM-dd" to Date.
     *
     * @param s date string in the form "yyyy-MM-dd".
     * @return Date.
     */
    static Date stringToDate(String s) {
        // Null and void strings are rejected as "Null date"; a string of any length other than ten
        // characters is rejected before parsing.
        if (Utils.isVoid(s)) {
            throw new IllegalArgumentException("Null date");
        }
        String pattern = "yyyy-MM-dd";

        if (s.length() != pattern.length()) {
            throw new IllegalArgumentException("Invalid date format: " + s);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Calendar calendar = Calendar.getInstance();
            // The parse happens in the default time zone, so the result is the local start of the
            // day plus the grace hours.
            calendar.setTime(simpleDateFormat.parse(s));
            // A day-only date is parsed as the start of the day; add some grace hours to it
            calendar.add(Calendar.HOUR_OF_DAY, LICENSE_GRACE_HOURS);
            return calendar.getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date format: " + s);
        }
    }

    /**
     * Translates a Base 64 representation of a string into a byte array.
     *
     * @param s string to translate.
     * @return byte array.
     */
    static byte[] base64ToBytes(String s) {
        // Expects a length that is a multiple of four with padding only at the end. The output
        // size is n/4*3 minus one per trailing '=', e.g. a 4-char input ending in one '=' gives
        // 3-1 = 2 bytes.
        char[] cent = s.toCharArray();
        int n = cent.length;
        int p = 0;
        if (cent[n - 1] == '=') {
            p++;
        }
        if (cent[n - 2] == '=') {
            p++;
        }
        n = (n / 4 * 3) - p;
        byte[] bent = new byte[n];
        int m = 0;
        int j = 0;
        int k = 0;
        // Full groups write three bytes each. The loop breaks as soon as fewer than three output
        // slots remain, leaving the last group's 24 bits in k to be written by the two checks
        // below.
        while (m + 3 < cent.length) {
            k = (base64Int(cent[m]) << 18) | (base64Int(cent[m + 1]) << 12) | (base64Int(cent[m + 2]) << 6) |
                    base64Int(cent[m + 3]);
            m += 4;
            // With 8 chars and "==", n is 4: the first group fills bytes 0-2, the second group
            // hits 3 >= 2 and breaks, and only byte 3 is then taken from k.
            if (j >= (n - 2)) {
                break;
            }
            bent[j++] = (byte) ((k >> 16) & 0xFF);
            bent[j++] = (byte) ((k >> 8) & 0xFF);
            bent[j++] = (byte) (k & 0xFF);
        }
        // The padded tail writes one or two bytes from the top of k; '=' decoded to 0, so the
        // unused low bits are zero.
        if (j < bent.length) {
            bent[j++] = (byte) ((k >> 16) & 0xFF);
        }
        if (j < bent.length) {
            bent[j] = (byte) ((k >> 8) & 0xFF);
        }
        return bent;
    }

    /**
     * Returns a Base64 encoded string for a byte array.
     *
     * @param ent byte array to encode.
     * @return encoded string.
     */
    static String bytesToBase64(byte[] ent) {
        int i = 0;
        int j = 0;
        // The output length is the byte count rounded up to whole groups of three, times four,
        // e.g. 5 bytes give (5+2)/3*4 = 8 chars.
        int len = (ent.length + 3 - 1) / 3 * 4;
        char[] c = new char[len];
        int max = ent.length - 2;
        // Only complete triples are handled here: for 5 bytes, max is 3, so one triple is encoded
        // and i stops at 3.
        while (i < max) {
            int k = (((ent[i] & 0xFF) << 16) | ((ent[i + 1] & 0xFF) << 8) | (ent[i + 2] & 0xFF));
            i += 3;
            c[j++] = base64Char((k >> 18) & 0x3f);
            c[j++] = base64Char((k >> 12) & 0x3f);
            c[j++] = base64Char((k >> 6) & 0x3f);
            c[j++] = base64Char(k & 0x3f);
        }
        // Two leftover bytes give three chars and one '='; one leftover byte gives two chars and
        // "==". An empty input skips both branches and returns "".
        if (i < ent.length - 1) {
            int k = (((ent[i] & 0xFF) << 16) | ((ent[i + 1] & 0xFF) << 8));
            c[j++] = base64Char((k >> 18) & 0x3f);
            c[j++] = base64Char((k >> 12) & 0x3f);
            c[j++] = base64Char((k >> 6) & 0x3f);
            c[j++] = '=';
        } else if (i < ent.length) {
            int k = (((ent[i] & 0xFF) << 16));
            c[j++] = base64Char((k >> 18) & 0x3f);
            c[j++] = base64Char((k >> 12) & 0x3f);
            c[j++] = '=';
            c[j++] = '=';
        }
        return new String(c, 0, j);
    }

    /**
     * Convert a Properties object to its byte array representation.
     * <p>
     * <p>The format is the following:
     * <PRE>
     * <LF>key1=value1<LF>key2=value2<LF>...<LF>{nul}
     * </PRE>
     *
     * @param properties the map to be converted.
     * @return the byte array.
     */
    static byte[] pack(Properties properties) {
        // A null or empty map packs to zero bytes, with neither the leading LF nor the trailing
        // NUL.
        if ((properties == null) || properties.isEmpty()) {
            return new byte[0];
        }

        // Two bytes cover the leading LF and the trailing NUL, and each entry adds key and value
        // lengths plus two for '=' and LF. For example {a=1, bc=22} gives 2 + 4 + 6 = 12 bytes.
        int length = 2;
        String key;
        String val;

        for (String propertyName : properties.stringPropertyNames()) {
            key = propertyName;
            val = properties.getProperty(key);
            length += key.length();
            length += val.length();
            length += 2;
        }

        byte[] pack = new byte[length];
        int j = 0;

        pack[j++] = '\n';
        // Entries are written in key order, so the same properties always pack to the same bytes
        // whatever their insertion order.
        SortedMap<String, String> sortedMap = new TreeMap(properties);

        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            key = entry.getKey();

            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                // Each char is narrowed to its low 8 bits, so one char always becomes exactly one
                // byte, which matches the length counted above.
                pack[j++] = (byte) c;
            }

            pack[j++] = '=';
            val = entry.getValue();

            for (int i = 0; i < val.length(); i++) {
                char c = val.charAt(i);
                pack[j++] = (byte) c;
            }

            pack[j++] = '\n';
        }

        // The final slot is left for the NUL terminator, which the length count reserved.
        pack[j] = 0;
        return pack;
    }

    /**
     * Returns the signing algorithm registered for code "A".
     *
     * @return The algorithm string code.
     */
    static String getSigningAlgorithm() {
        // Scans the algorithm table for the row whose first column is "A", ignoring case, and
        // returns its fourth column.
        for (int i = 0; i < LicenseConstants.ALGORITHMS.length; i++) {
            if ("A".equalsIgnoreCase(LicenseConstants.ALGORITHMS[i][0])) {
                return LicenseConstants.ALGORITHMS[i][3];
            }
        }

        // Used only when the table has no "A" row.
        return "SHA1withDSA";
    }

    /**
     * Maps 0-25 to A-Z, 26-51 to a-z, 52-61 to 0-9, 62 to '+' and 63 to '/'; any other value,
     * negative or above 63, becomes '?'. For example 27 maps to 'b'.
     */
    private static char base64Char(int hex) {
        char c;
        if (hex >= 52) {
            if (hex < 62) {
                c = (char) (hex - 52 + '0');
            } else if (hex == 62) {
                c = '+';
            } else {
                c = ((hex != 63) ? '?' : '/');
            }
        } else if (hex >= 26) {
            c = (char) (hex - 26 + 'a');
        } else {
            c = ((hex >= 0) ? (char) (hex + 'A') : '?');
        }
        return c;
    }

    /**
     * The inverse of `base64Char`, e.g. 'c' maps to 28. Padding '=' maps to 0 so it adds no bits
     * to a group, and any character outside the alphabet maps to -1.
     */
    private static int base64Int(char hex) {
        int i;
        if (hex >= 'a') {
            i = ((hex <= 'z') ? (hex - 'a' + 26) : -1);
        } else if (hex >= 'A') {
            i = ((hex <= 'Z') ? (hex - 'A') : -1);
        } else if (hex >= '0') {
            if (hex <= '9') {
                i = hex - '0' + 52;
            } else {
                i = ((hex == '=') ? 0 : -1);
            }
        } else if (hex == '+') {
            i = 62;
        } else {
            i = ((hex == '/') ? 63 : -1);
        }
        return i;
    }

    /**
     * Splits a string.
     *
     * @param sep      separator string.
     * @param original string to be splitted.
     * @return list of strings.
     */
    static List<String> split(String sep, String original) {
        // A void separator or void input yields an empty list, never null.
        List<String> list = new ArrayList<>();
        if (Utils.isVoid(sep) || Utils.isVoid(original)) {
            return list;
        }
        // The separator is literal, not a regex, which is why `parseIp` can split on ".".
        int i = original.indexOf(sep);
        while (i >= 0) {
            // Only zero-length pieces are dropped. For example split(",", "a,,b") gives [a, b],
            // but "a, ,b" gives [a, "", b] because the blank piece is trimmed after the length
            // check.
            if (i > 0) {
                list.add(original.substring(0, i).trim());
            }
            original = original.substring(i + sep.length());
            i = original.indexOf(sep);
        }
        // A trailing separator leaves an empty remainder, which is not added.
        if (!original.isEmpty()) {
            list.add(original.trim());
        }
        return list;
    }

    static boolean isInt(String str) {
        return (match(REGEXP_INT, str));
    }

    static boolean isIpAddress(String str) {
        return match(REGEXP_IP, str);
    }

    static boolean isIpRange(String str) {
        return match(REGEXP_IP_RANGE, str);
    }

    static boolean isIpList(String str) {
        return match(REGEXP_IP_LIST, str);
    }

    static boolean isIpAny(String str) {
        // Only the exact string "*" counts; surrounding spaces do not.
        return ANY_ADDRESS.equals(str);
    }

    /**
     * Returns five bytes: the four octets, then the range end. Void input, a part count other than
     * four, or a non-numeric octet gives an empty array.
     */
    static byte[] parseIp(String ip) {
        if (Utils.isVoid(ip)) {
            return new byte[0];
        }
        List<String> vec = split("-", ip);
        String s = vec.get(0);
        String s2 = null;
        if (vec.size() > 1) {
            s2 = vec.get(1);
        }
        vec = split(".", s);
        String[] parts = vec.toArray(new String[0]);
        if (parts.length != 4) {
            return new byte[0];
        }
        byte[] bip = new byte[5];
        try {
            // Masking wraps out-of-range values rather than rejecting them, e.g. 300 becomes 44,
            // and octets above 127 are stored as negative Java bytes.
            bip[0] = (byte) (Integer.parseInt(parts[0]) & 0xFF);
            bip[1] = (byte) (Integer.parseInt(parts[1]) & 0xFF);
            bip[2] = (byte) (Integer.parseInt(parts[2]) & 0xFF);
            bip[3] = (byte) (Integer.parseInt(parts[3]) & 0xFF);
        } catch (Exception e) {
            return new byte[0];
        }
        try {
            bip[4] = (byte) (Integer.parseInt(s2) & 0xFF);
        } catch (Exception e) {
            bip[4] = bip[3];
        }
        return bip;
    }

    /**
     * Checks if a string matches a regular expression.
     *
     * @param expression regular expression.
     * @param matcher    string to check.
     * @return true if the string matches.
     */
    private static boolean match(String expression, String matcher) {
        // Flags 0 passes no matching options.
        return RegexpUtil.matchRegexp(expression, matcher, 0);
    }

    /**
     * Return the license Id to be used to request tokens (NISP).
     *
     * @param lc Licensed Component.
     * @return The NISP license Id.
     */
    static String getLicenseId(final LicensedComponent lc) {
        if (lc == null) {
            throw new IllegalArgumentException("Invalid NULL LicensedComponent");
        }

        // For example a component id "ef" becomes "ef@" followed by the default vendor name.
        return lc.getId() + "@" + LicenseConstants.DEFAULT_NISP_VENDOR;
    }

    static Document getStatus(final LicenseChecker licenseChecker, final LicenseTable licenseTable,
                              final TokenAllocationTable tokenAllocationTable,
                              final HostsTokenAllocationTable hostsTokenAllocationTable,
                              final int maxNrTokenReclaims) {
        // licenseChecker is not checked here but is called for every license, so it must be
        // non-null whenever the table has entries.
        if ((licenseTable == null) || (tokenAllocationTable == null) || (hostsTokenAllocationTable == null)) {
            throw new IllegalArgumentException(
                    "LicenseTable and/or TokenAllocationTable or HostTokensAllocationTable is null");
        }

        final String[] hosts = hostsTokenAllocationTable.hosts();

        final DocParser parser = Utils.locate(DocParser.class);
        final Document document = parser.newDocument();

        final Element rootElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_STATUS);
        final Element licenseListElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_LIST);

        document.appendChild(rootElem);
        rootElem.appendChild(licenseListElem);

        // An empty table returns the root and an empty list, with no statistics element even when
        // reclaims are set.
        if (licenseTable.isEmpty()) {
            return document;
        }

        // First step is to prepare the mapping between the licenses and the sessions
        final Map<String, List<SessionDetails>> licenseSessionMap = tokenAllocationTable.getLicenseSessionMap();

        Element licenseChildElem;
        int nrUsedTokens;

        for (License license : licenseTable) {
            try {
                // Shall we dump out this license?
                licenseChecker.check(license);

                // Yes! Add the license details
                Element licenseElem = createLicenseElement(document, license);

                // Add the whole units info
                int totTokens = licenseChecker.tokens(license.id());

                // The units text is the checker's total token count for the license, while the max
                // attribute is the license's own units string.
                licenseChildElem = createUnitsElement(document, license, totTokens);
                licenseElem.appendChild(licenseChildElem);

                // Now add all the owners for this license
                licenseChildElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OWNER_LIST);

                // Licenses that no session has used have no map entry and get an empty owner list.
                final List<SessionDetails> sessionList = licenseSessionMap.get(license.id());

                if (sessionList != null) {
                    // Get all the sessions that have taken a token from this license
                    for (SessionDetails session : sessionList) {
                        // Create the owner XML representation
                        Element ownerElement = createOwnerElement(document, license.id(), session);
                        licenseChildElem.appendChild(ownerElement);
                    }
                }

                // In case of LICENSE_HOSTS, we need a different handling
                nrUsedTokens = tokenAllocationTable.tokens(license.id());

                // Host licenses get one synthetic host owner per host, in host order, each charged
                // units-per-host, until the used count reaches the total. For example total 10,
                // used 6, 2 per host and hosts h1, h2, h3 adds h1 (8) and h2 (10), then stops.
                if (license.licenseHosts()) {
                    int j = 0;
                    while (j < hosts.length && nrUsedTokens < totTokens) {
                        // A host owner has no login name and no server, so `createOwnerElement`
                        // omits the server attribute.
                        licenseChildElem.appendChild(createOwnerElement(document, hosts[j], null, EF_OWNER_TYPE_HOST,
                                license
                                        .getUnitsPerHostInt(), null));
                        nrUsedTokens += license.getUnitsPerHostInt();
                        j++;
                    }
                }

                licenseElem.appendChild(licenseChildElem);

                // Finally append the current license to the main license list
                licenseListElem.appendChild(licenseElem);
            } catch (LicenseException lex) {
                getLog().warn(
                        String.format(
                                "Exception checking licenses, %s: %s",
                                lex.getClass().getName(),
                                lex.getMessage()
                        )
                );
            }
        }

        // Append statistics information (max reclaims)
        appendLicenseStatistics(rootElem, maxNrTokenReclaims);

        return document;
    }

    // this method is used when using RLM
    static Document getStatus(final RlmLicenseTable licenseTable,
                              final TokenAllocationTable tokenAllocationTable) {
        // Unlike the file-based overload, this one runs no license check, adds no host owners and
        // no statistics.
        if ((licenseTable == null) || (tokenAllocationTable == null)) {
            throw new IllegalArgumentException(
                    "LicenseTable and/or TokenAllocationTable or HostTokensAllocationTable is null");
        }

        final DocParser parser = Utils.locate(DocParser.class);
        final Document document = parser.newDocument();

        final Element rootElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_STATUS);
        final Element licenseListElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE_LIST);

        document.appendChild(rootElem);
        rootElem.appendChild(licenseListElem);

        // A null array yields the root and an empty list.
        final RlmLicense licenses[] = licenseTable.toArray();
        if (licenses == null) {
            return document;
        }

        Element licenseChildElem;

        // First step is to prepare the mapping between the licenses and the sessions
        final Map<String, List<SessionDetails>> licenseSessionMap = tokenAllocationTable.getLicenseSessionMap();
        final int arrayLenth = licenses.length;

        for (int i = 0; i < arrayLenth; i++) {
            RlmLicense license = licenses[i];
            // dump out this license? yes!
            Element licenseElem = createLicenseElement(document, license);

            // Add the whole units info
            int totTokens = tokenAllocationTable.tokens(license.id());

            licenseChildElem = createUnitsElement(document, license, totTokens);
            licenseElem.appendChild(licenseChildElem);

            // Now add all the owners for this license
            licenseChildElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OWNER_LIST);

            final List<SessionDetails> sessionList = licenseSessionMap.get(license.id());
            if (sessionList != null) {
                // Get all the sessions that have taken a token from this license
                for (SessionDetails session : sessionList) {
                    // Create the owner XML representation
                    Element ownerElement = createOwnerElement(document, license.id(), session);
                    licenseChildElem.appendChild(ownerElement);
                }
            }

            // Finally append the current license to the main license list
            licenseElem.appendChild(licenseChildElem);
            licenseListElem.appendChild(licenseElem);
        }

        return document;
    }

    /**
     * For example 3 appends an ef:license-statistics element holding an ef:reclaims element whose
     * max attribute is "3".
     */
    static void appendLicenseStatistics(Element rootElem, int maxNrTokenReclaims) {
        // Zero and negative values: do not generate statistics.
        if (maxNrTokenReclaims <= 0) {
            return;
        }

        final Document document = rootElem.getOwnerDocument();

        final Element licenseStatsElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                EF_LICENSE_STATISTICS);
        rootElem.appendChild(licenseStatsElem);

        final Element reclaimsElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_RECLAIMS);
        reclaimsElem.setAttribute("max", "" + maxNrTokenReclaims);
        licenseStatsElem.appendChild(reclaimsElem);
    }

    /**
     * A null license gives a bare ef:license element with no attributes; only a null document is
     * rejected.
     */
    static Element createLicenseElement(Document document, License license) {
        if (document == null)
            throw new IllegalArgumentException("Document cannot be null");

        Element licenseElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LICENSE);

        if (license != null) {

            licenseElem.setAttribute("product", license.getLicenseGroup()
                    .getProduct());
            licenseElem.setAttribute("type", license.getType());
            licenseElem.setAttribute("component", license.getComponent());
            licenseElem.setAttribute("vendor", license.getVendor());

            licenseElem.setAttribute("expiration", getExpirationFrom(license));

            // License format must be >= 2.0
            if ("2.0".compareTo(license.getLicenseGroup().getFormat()) <= 0) {
                licenseElem.setAttribute("units-per-user", license.getUnitsPerUser());
                licenseElem.setAttribute("license-hosts", license.getLicenseHosts());
                licenseElem.setAttribute("hosts-preemption", license.getHostsPreemption());
            }

            licenseElem.setAttribute("ip", license.getIp());
            licenseElem.setAttribute("licensee", license.getLicensee());
        }

        return licenseElem;
    }

    private static String getExpirationFrom(License license) {
        String dateStr;

        try {
            String tmpDateStr = license.getExpiration();
            // An expiration given as a positive integer is treated as a computed one, and the
            // actual date is rendered as yyyy-MM-dd. Any other value, such as a fixed date, is
            // copied as written.
            if (isInt(tmpDateStr)) {
                // this version has the calc-able expiration feature
                // recompute it!
                dateStr = DAY_DATE_FORMAT.format(license.getExpirationDate());
            } else {
                dateStr = tmpDateStr;
            }
        } catch (LicenseException exc) {
            getLog().error(String.format("Error retrieving the expiration date for license (%s): %s", license,
                    exc.getMessage()));
            // If computing the date fails, the raw expiration string is written instead, so the
            // attribute is still filled.
            dateStr = license.getExpiration();
        }

        return dateStr;
    }

    static Element createUnitsElement(Document document, License license, int usedTokens) {
        // The result looks like an ef:units element with max="10" and text 4.
        if ((document == null) || (license == null)) {
            throw new IllegalArgumentException("Neither Document nor License cannot be null");
        }

        Element unitsElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_UNITS);

        unitsElement.setAttribute("max", license.getUnits());
        unitsElement.appendChild(document.createTextNode(Integer.toString(usedTokens)));

        return unitsElement;
    }

    static Element createOwnerElement(final Document document, final String licenseId, final SessionDetails session) {

        // The token count is read from the session's per-license map and unboxed, so the session
        // is expected to hold an entry for licenseId; the sessions from `getLicenseSessionMap` are
        // used this way.
        return createOwnerElement(document, session.getUsername(), session.getLoginName(), session.getType(), session
                        .getLicenseTokens().get(licenseId)
                , session.getServer());
    }

    static Element createOwnerElement(Document document, String name, String loginName, String type, int usedTokens,
                                      String server) {
        if (document == null) {
            throw new IllegalArgumentException("Document cannot be null");
        }

        Element ownerElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OWNER);
        ownerElem.setAttribute(EF_OWNER_NAME, name);
        ownerElem.setAttribute(EF_OWNER_LOGIN_NAME, loginName);
        ownerElem.setAttribute(EF_OWNER_TYPE, type);
        ownerElem.setAttribute(EF_OWNER_UNITS, Integer.toString(usedTokens));
        // The server attribute is written only when a server is known, so host and local owners
        // carry no server attribute.
        if (!Utils.isVoid(server)) {
            ownerElem.setAttribute(EF_OWNER_SERVER, server);
        }

        return ownerElem;
    }

    static String toString(InetAddress[] addrs) {
        if ((addrs == null) || (addrs.length == 0)) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append('[');

        for (InetAddress addr : addrs) {
            sb.append('(');

            if (addr != null) {
                sb.append(addr.getHostAddress()).append(", ").append(addr.getHostName());
            }

            sb.append(')');
        }

        sb.append(']');

        return sb.toString();
    }

    static SourceFactory getSourceFactory() {
        SourceFactory factory = Utils.locate(SourceFactory.class);

        // Falls back to a new default factory on each call when none is registered.
        if (factory == null) {
            factory = new DefaultSourceFactory();
        }

        return factory;
    }

    static String getOwnerType(HttpSession session) {
        String type;

        // A null session is not an instance of SystemHttpSession, so it is reported as "user".
        if (session instanceof SystemHttpSession) {
            type = EF_OWNER_TYPE_SYSTEM;
        } else {
            type = EF_OWNER_TYPE_USER;
        }

        return type;
    }

    private static Log getLog() {
        // The logger is fetched on every call rather than kept in a field.
        return LogFactory.getLog(LicenseUtil.class);
    }

    /**
     * Rethrows the given exception as the first of the seven checked types it matches, so callers
     * can declare specific exceptions. Any other LicenseException, and null, return normally
     * without throwing.
     */
    static void throwLicenseException(LicenseException licenseException)
            throws NoTokenAvailableException, NoSuchLicenseException, LicenseValidationException,
                   ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException,
                   SystemValidationException {
        if (licenseException instanceof NoTokenAvailableException) {
            throw (NoTokenAvailableException) licenseException;
        } else if (licenseException instanceof NoSuchLicenseException) {
            throw (NoSuchLicenseException) licenseException;
        } else if (licenseException instanceof LicenseValidationException) {
            throw (LicenseValidationException) licenseException;
        } else if (licenseException instanceof ExpiredLicenseException) {
            throw (ExpiredLicenseException) licenseException;
        } else if (licenseException instanceof InvalidLicenseIpException) {
            throw (InvalidLicenseIpException) licenseException;
        } else if (licenseException instanceof InvalidLicenseVersionException) {
            throw (InvalidLicenseVersionException) licenseException;
        } else if (licenseException instanceof SystemValidationException) {
            throw (SystemValidationException) licenseException;
        }
    }

    static boolean isProductFeature(final RlmAvailableProduct p) {
        // `String.matches` needs the whole name to match, so a name only has to start with
        // "ef_portal".
        return p.getName().matches(REGEXP_EF_PORTAL);
    }

    static Vector fetchAvailableProducts() {
        RlmHandle rlmHandle = null;
        try {
            rlmHandle = createRlmHandle();
            // An empty first argument and the default version are passed to RLM for the product
            // query.
            return rlmHandle.getAvailableProducts("", RLM_DEFAULT_VERSION);
        } catch (SystemValidationException e) {
            getLog().error("Could not load licenses.", e);
            // A handle that cannot be created yields null instead of an exception, and
            // `toTypedList` maps that to an empty list.
            return null;
        } finally {
            // The handle is closed whether the query returns or throws; it stays null if creation
            // itself failed.
            if (rlmHandle != null) {
                rlmHandle.close();
            }
        }
    }

    static List<RlmAvailableProduct> toTypedList(final Vector products) {

        // A null vector becomes an immutable empty list with a warning, so the result is never
        // null.
        if (products == null) {
            getLog().warn("No products found.");
            return Collections.emptyList();
        }

        final List<RlmAvailableProduct> availableProducts = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i) instanceof RlmAvailableProduct) {
                availableProducts.add((RlmAvailableProduct) products.get(i));
            } else {
                // The log shows the Optional's text, e.g. "Optional.empty" for a null entry or
                // Optional with the class otherwise.
                getLog().warn(
                        "Skipped product item #" + i + " because it's of wrong type: " +
                                String.valueOf(Optional.ofNullable(products.get(i)).map(Object::getClass)));
            }
        }
        return availableProducts;
    }

    static String getProductName(final List<RlmAvailableProduct> availableProducts) {

        // Only the first feature named like the product pattern is looked at; later matching
        // features are ignored.
        final Optional<RlmAvailableProduct> productFeature = availableProducts.stream()
                .filter(LicenseUtil::isProductFeature)
                .findFirst();
        String productName = "EF Portal PRO";
        // The suffix check is case-sensitive, so a first feature ending in "ent" gives ENT, while
        // "ENT", a PRO feature or no feature at all keeps the PRO name.
        if (productFeature.isPresent() && productFeature.get().getName().endsWith("ent")) {
            productName = "EF Portal ENT";
        }
        getLog().debug("Got product name '" + productName + "' from RLM.");
        return productName;
    }
}
