/*
 * Static scriptlet entry points that manage authentication tokens for a given
 * ScriptletEnvironment. The create, update and remove calls build a Token from the environment's
 * properties, write the result to stdout and print any failure to stderr. The clean and list calls
 * scan the tokens folder under the expanded data root, load each regular file as Properties and
 * treat a token as expired when its "expiration" millisecond value is at or before the current
 * time. Cleaning deletes expired files; listing returns the calling user's tokens as a
 * pretty-printed JSON object holding a "tokens" array.
 */
package com.ef.token;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.authorization.eftoken.Token;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Triggers for eftoken plugin.
 *
 */
public class EFTokenScriptlets {

    /**
     * Name of the environment property holding the existing token value, which updateToken and
     * removeToken pass to the Token as is.
     */
    private static final String PROPERTY_EFTOKEN = "EFTOKEN";
    /**
     * Boolean.parseBoolean accepts only "true" in any case, so an absent or other value leaves
     * tokenOnly false.
     */
    private static final String PROPERTY_TOKEN_ONLY = "tokenOnly";
    private static final String PROPERTY_LIST_EXPIRED = "listExpired";
    /**
     * Shared mapper for toJsonString; NON_NULL inclusion drops null-valued fields from the
     * generated JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);


    public static void createToken(ScriptletEnvironment environment) {

        try {

            final Properties env = environment.getEnvironment();

            final boolean tokenOnly = Boolean.parseBoolean(env.getProperty(PROPERTY_TOKEN_ONLY));

            // Any failure from here on, including an Error, is caught below and printed to stderr,
            // so the scriptlet never throws to its caller.
            final Token tokenAuth = environment.createToken(env);
            final Properties token = tokenAuth.createToken();
            if (tokenOnly) {
                // If the result has no "token" key, getProperty returns null and the text "null"
                // is printed.
                System.out.println(token.getProperty("token"));
            } else {
                // Properties.store writes a timestamp comment line followed by key=value lines;
                // the null comment adds no extra header line.
                token.store(System.out, null);
            }
        } catch (Throwable t) {
            // return error found during auth
            System.err.println(t.toString());
        }
    }


    public static void updateToken(ScriptletEnvironment environment) {

        try {

            final Properties env = environment.getEnvironment();
            // Null when EFTOKEN is unset; it is still passed to updateToken unchanged.
            final String myToken = env.getProperty(PROPERTY_EFTOKEN);

            Token tokenAuth = environment.createToken(env);
            final Properties newToken = tokenAuth.updateToken(myToken);
            newToken.store(System.out, null);
        } catch (final Throwable t) {
            // return error found during auth
            System.err.println(t.toString());
        }
    }


    public static void removeToken(ScriptletEnvironment environment) {

        try {

            final Properties env = environment.getEnvironment();
            final String myToken = env.getProperty(PROPERTY_EFTOKEN);

            final Token tokenAuth = environment.createToken(env);
            // A false result prints nothing; only exceptions reach stderr.
            if (tokenAuth.removeToken(myToken)) {
                System.out.println("Token removed successfully");
            }
        } catch (Throwable t) {
            // return error found during auth
            System.err.println(t.toString());
        }

    }


    public static void cleanTokens(ScriptletEnvironment environment) {

        // Unlike the token calls, errors here go to the log rather than stderr.
        final Log log = environment.getLog("CoreTriggers");
        try {
            final String tokensFolder = environment.expand("${EF_DATA_ROOT}/plugins/eftoken/tokens");

            log.info(String.format("Using %s as tokens folder", tokensFolder));

            // Taken once, so every file in one run is judged against the same instant.
            final long now = System.currentTimeMillis();
            // A missing or unreadable folder throws IOException, which ends the whole run at the
            // fatalError below; a file that fails to load only skips that file.
            for (Path file : findTokens(tokensFolder)) {
                final Properties props = loadTokenProperties(file, log);
                if (null == props) {
                    // error message has been logged by loadTokenProperties
                    continue;
                }
                log.info(String.format("Found %s for %s token file", props, file));
                // Example: expiration=1000 with now=1000 is expired, because the comparison is
                // less-than-or-equal.
                if (isTokenExpired(props, now, log)) {
                    deleteTokenFile(file, log);
                } else {
                    log.info(String.format("Kept %s token file", file));
                }
            }
        } catch (final IOException ioe) {
            log.fatalError("Something went wrong executing clean tokens trigger", ioe);
        }
    }


    /**
     * IOException from the folder is logged, not thrown, and whatever tokens were collected before
     * it are still returned as JSON.
     */
    public static String listTokens(ScriptletEnvironment environment) throws JsonProcessingException {
        final Log log = environment.getLog("CoreTriggers");
        final List<Properties> tokens = new ArrayList<>();
        try {
            final Properties env = environment.getEnvironment();
            final String tokensFolder = environment.expand("${EF_DATA_ROOT}/plugins/eftoken/tokens");

            log.info(String.format("Using %s as tokens folder", tokensFolder));

            final long now = System.currentTimeMillis();
            // If EF_USER is unset this is null, the ownership check fails for every file and the
            // list comes back empty.
            final String currentUser = env.getProperty("EF_USER");
            final boolean listExpired = Boolean.parseBoolean(env.getProperty(PROPERTY_LIST_EXPIRED));
            for (Path file : findTokens(tokensFolder)) {
                final Properties props = loadTokenProperties(file, log);
                if (null == props) {
                    // error message has been logged by loadTokenProperties
                    continue;
                }
                // Ownership is checked before expiry, so other users' tokens are never added and
                // are logged only as not belonging.
                if (!isTokenOwnedByUser(props, currentUser)) {
                    log.info(String.format("Token %s does not belong to %s", props, currentUser));
                    continue;
                }
                log.info(String.format("Found %s for %s token file", props, file));
                if (!isTokenExpired(props, now, log)) {
                    log.info(String.format("Adding %s token file", file));
                    tokens.add(props);
                } else if (listExpired) {
                    log.info(String.format("Adding expired %s token file", file));
                    tokens.add(props);
                }
            }
        } catch (final IOException ioe) {
            log.fatalError("Something went wrong executing list tokens service", ioe);
        }
        return toJsonString(tokens);
    }

    /**
     * Returns null instead of throwing so that one unreadable file does not stop the scan; callers
     * must check for null.
     */
    private static Properties loadTokenProperties(Path file, Log log) {
        try (InputStream in = Files.newInputStream(file)) {
            final Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException e) {
            log.error(String.format("Failed to load token file %s", file), e);
        }
        return null;
    }

    private static boolean isTokenExpired(Properties props, long currentTime, Log log) {
        // A missing "expiration" defaults to currentTime, which the check below treats as expired;
        // a non-numeric value is also expired, and " 5000 " trims to 5000.
        final String expirationStr = props.getProperty("expiration", String.valueOf(currentTime));
        try {
            final long expiration = Long.parseLong(expirationStr.trim());
            return expiration <= currentTime;
        } catch (NumberFormatException e) {
            log.error("The expiration property was not a number", e);
            return true;
        }
    }

    private static boolean isTokenOwnedByUser(Properties props, String user) {
        // A missing "user" becomes the empty string, so it matches only when user is exactly "".
        return props.getProperty("user", "").equals(user);
    }

    private static void deleteTokenFile(Path file, Log log) {
        try {
            // deleteIfExists returns false when the file is already gone, which is logged as a
            // warning rather than an error.
            if (Files.deleteIfExists(file)) {
                log.info(String.format("Deleted %s token file", file));
            } else {
                log.warn(String.format("Could not delete %s token file", file));
            }
        } catch (IOException e) {
            log.error(String.format("Error deleting token file %s", file), e);
        }
    }

    private static List<Path> findTokens(String tokensFolder) throws IOException {
        // The listing stream holds a directory handle and is closed by try-with-resources;
        // collecting into a list first lets it close before callers iterate.
        try (Stream<Path> files = Files.list(Paths.get(tokensFolder))) {
            return files
                .filter(Files::isRegularFile)
                .collect(Collectors.toList());
        }
    }

    private static String toJsonString(List<Properties> tokens) throws JsonProcessingException {
        // valueToTree turns each Properties into a JSON object of its keys and values.
        final ArrayNode tokensArray = OBJECT_MAPPER.createArrayNode();
        for (Properties properties : tokens) {
            tokensArray.add(OBJECT_MAPPER.valueToTree(properties));
        }
        // Wraps the array as {"tokens": [...]}; an empty list still yields the key with an empty
        // array.
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
            .writeValueAsString(OBJECT_MAPPER.createObjectNode().set("tokens", tokensArray));
    }


}
