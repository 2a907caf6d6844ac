package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import lombok.NonNull;

/**
 * This class creates, updates, deletes and read tokens.
 *
 * Token files contains Java properties files, with the following information:
 *
 * - username
 * - TOKEN time to live
 * - TOKEN
 * - TOKEN expiration timestamp
 *
 */
public class Token {

    /**
     * Account the JVM runs as. It is used only in the message for an unwritable storage directory.
     */
    private final static String EF_NOBODY = System.getProperty("user.name");

    /*
     * Configuration file keys.
     */
    final static String CONF_TTL       = "EFTOKEN_TTL";
    final static String CONF_USER      = "EF_USER";
    final static String CONF_UPDATE    = "EFTOKEN_AUTOMATIC_UPDATE";
    final static String CONF_STORAGE   = "EFTOKEN_STORAGE";

    public final static String KEY_USER       = "user";
    public final static String KEY_TTL        = "ttl";
    public final static String KEY_TOKEN      = "token";
    public final static String KEY_EXPIRATION = "expiration";

    private final static String PREFIX = "eftoken";
    private final static String SUFFIX = ".tmp";

    public final static String TOKENS = "${EF_DATA_ROOT}/plugins/eftoken/tokens";

    private final String  user;
    private final boolean automaticUpdate;
    private final String  storage;
    private final long    ttl;

    public
    Token(@NonNull Properties env)
    {
        // Off when the key is absent. Any value other than "true" (case ignored) also means off.
        automaticUpdate = Boolean.parseBoolean(env.getProperty(CONF_UPDATE, "false"));
        // Treated as milliseconds, since getExpiration adds it to System.currentTimeMillis().
        ttl             = TTL.getTime(env.getProperty(CONF_TTL));
        // May be null. Only createToken requires it, through checkEnv.
        user            = env.getProperty(CONF_USER);
        // Defaults to TOKENS, whose ${EF_DATA_ROOT} part is left to Utils.expand.
        storage         = Utils.expand(env.getProperty(CONF_STORAGE, TOKENS));
    }

    /**
     * Creates a token into the given storage location using the given username and the TTL set.
     * If the username or the storage location are not correct, then an IllegalArgumentException is thrown.
     *
     * @return                -> the credentials as a Properties
     *
     * @throws IOException    -> if the token file cannot be written
     */
    public Properties
    createToken()
        throws IOException
    {
        /*
         * We check credentials and environment before continuing. If credentials are ok but the environment is not
         * then an exception is thrown
         */
        checkEnv();


        /*
         * Token creation.
         */
        final Properties tokenProperties = new Properties();

        tokenProperties.setProperty(KEY_USER, user);
        tokenProperties.setProperty(KEY_TTL, String.valueOf(ttl));
        // 32 hex characters: a random UUID with its four dashes removed.
        tokenProperties.setProperty(KEY_TOKEN, UUID.randomUUID().toString().replace("-",""));
        // For example, a ttl of 3600000 at current time 1000 gives expiration "3601000".
        tokenProperties.setProperty(KEY_EXPIRATION, getExpiration());

        // The file is named after the token's hash. The plain token is stored inside the file and
        // returned to the caller.
        saveToken(tokenProperties);

        return tokenProperties;
    }

    /**
     * Update the token used (token expiration time).
     *
     * @param myToken         -> token to be updated
     * @return                -> the credentials as a Properties
     */
    public Properties
    updateToken(final String myToken)
        throws IOException
    {
        if (isTokenFile(myToken)) {
            final Properties tokenProperties = readToken(myToken);
            // Only TTL and expiration change. User and token string stay as read, so the file
            // keeps its name and is replaced in place.
            tokenProperties.setProperty(KEY_TTL, String.valueOf(ttl));
            tokenProperties.setProperty(KEY_EXPIRATION, getExpiration());
            saveToken(tokenProperties);

            return tokenProperties;
        }
        throw new IOException("Missing token file");
    }

    /**
     * Removes a token file.
     *
     * @param myToken         -> token to be removed
     * @return                -> true on success
     * @throws IOException    -> if the file is missing or cannot be deleted
     */
    public boolean
    removeToken(final String myToken)
        throws IOException
    {
        final File tokenFile = getTokenFile(myToken);
        // exists() is tested first so that a missing file and a failed delete throw different
        // messages.
        if (tokenFile.exists()) {
            if (tokenFile.delete()) {
                return true;
            } else
                throw new IOException("Cannot remove token file");
        }
        throw new IOException("Missing token file");
    }

    /**
     * Gets the token file, named after the SHA-256 hash of the token string.
     *
     * @param myToken         -> token string
     * @return                -> token file, which may not exist
     */
    private File
    getTokenFile(final String myToken)
    {
        // Rejects null or empty tokens before hashing, so every public lookup throws
        // IllegalArgumentException for them.
        checkToken(myToken);

        final HashFunction hf = Hashing.sha256();
        // The name is the 64-character hex SHA-256 of the UTF-8 token. The submitted string never
        // becomes part of the path, and the plain token does not appear in the directory listing.
        return new File(storage, hf.hashString(myToken, StandardCharsets.UTF_8).toString());
    }

    /**
     * Check if the token string refers to a file.
     *
     * @param myToken         -> token string
     * @return                -> true if the token exists.
     */
    public boolean
    isTokenFile(final String myToken)
    {
        return getTokenFile(myToken).exists();
    }

    /**
     * Read the token file into a properties structure.
     *
     * @param myToken         -> token string
     * @return                -> properties
     */
    public Properties
    readToken(final String myToken)
        throws IOException
    {

        // A missing file surfaces as FileNotFoundException, which is an IOException.
        try (FileInputStream stream = new FileInputStream(getTokenFile(myToken))) {
            final Properties tokenProperties = new Properties();
            tokenProperties.load(stream);

            return tokenProperties;
        }
    }

    /**
     * Check if automatic update is enabled
     *
     * @return                -> boolean
     */
    public boolean
    isAutomaticUpdateEnabled()
    {
        return automaticUpdate;
    }

    /**
     * Writes the properties as a file into the token storage directory. The file name is the hash of the token string.
     * The file is written to a temporary file first and then moved atomically.
     *
     * @param tokenProperties -> properties to be saved
     */
    private void
    saveToken(final Properties tokenProperties)
        throws IOException
    {
        // Resolved first, so a missing token string fails before any temp file is created.
        final File tokenFile = getTokenFile(tokenProperties.getProperty(KEY_TOKEN));

        // The temp file is created inside the storage directory so the move below stays on one
        // file system, as ATOMIC_MOVE needs.
        final File tempFile = createTempTokenFile();

        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            tokenProperties.store(stream, null);
        }

        // Readers see either the previous file or the complete new one, never a partly written
        // file.
        Files.move(tempFile.toPath(), tokenFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Gets a temporary file in the given directory, without race condition.
     *
     * @return                -> the temporary file.
     * @throws IOException    -> if the temporary file cannot be created
     */
    private File
    createTempTokenFile()
        throws IOException
    {
        // Owner-only read/write from creation, so the token is never readable by others before the
        // move. On file systems without POSIX attributes, createTempFile throws
        // UnsupportedOperationException.
        final FileAttribute<Set<PosixFilePermission>> ownerOnlyAttr =
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));

        return Files.createTempFile(Paths.get(storage), PREFIX, SUFFIX, ownerOnlyAttr).toFile();
    }

    /**
     * Checks if the username is set and the storage directory is writable.
     */
    private void
    checkEnv()
    {
        if (Utils.isVoid(user)) {
            throw new IllegalArgumentException("Missing username");
        }

        final File storage = new File(this.storage);

        if (!storage.isDirectory()) {
            throw new IllegalArgumentException(this.storage + " is not a directory");
         }

        if (!storage.canWrite()) {
            // Names the JVM account so it is clear whose permissions on the directory must change.
            throw new IllegalArgumentException("User " + EF_NOBODY + " cannot write inside " + storage);
        }
    }

    /**
     * Creates an expiration timestamp corresponding to the current time + the ttl value used for the session.
     *
     * @return                -> the expiration string
     */
    private String
    getExpiration()
    {
        return String.valueOf(System.currentTimeMillis() + ttl);
     }

    /**
     * Simple Token Validation of null and empty ones...
     *
     * @param myToken         -> token to be checked
     */
    private void
    checkToken(final String myToken)
    {
        if (Utils.isVoid(myToken))
        {
            throw new IllegalArgumentException("Missing token string");
        }
    }
}
