package com.raldanor.common.utils;

import com.raldanor.common.utils.sources.Source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Wrapper for the Java Properties. This class load the properties in a Java
 * {@link Properties} object. When includeSystemProperties flag is not false
 * (which is the default behavior), also the System Properties values are
 * loaded. If a property is set both on the System Properties and on the
 * underlying Properties, the former wins. When a lookup on a property is
 * performed, if the property is {@code foo}, the implementation attempts to
 * resolve it in this order:
 *
 * <ol>
 * <li>use it directly, probing on the underlying Properties (including the
 * System Properties, if instructed to load them);</li>
 * <li>use the value passed as default value for the property, if any.</li>
 * </ol>
 *
 * <p>
 * Properties values may contains references to other system properties,
 * embedded into the properties value by using one of following
 * {@code ${...}} or {$(...)} (e.g. foo={bar}/baz.foo). The embedded
 * system-property are resolved using the same behaviour described above, and
 * the resulting values are included into the property value.
 * </p>
 *
 * It is possible to register a {@link Source} (i.e. a {@link File}) to monitor
 * changes, in order to reload modified properties.
 *
 */
public class RaldanorProperties
{
    // -------------------------------------------------------------------------

    /**
     * Empty properties object
     */
    private static final Properties EMPTY_PROPS = new Properties();

    /**
     * Underlying data structure
     */
    private final Properties properties = new Properties();

    /**
     * Flag for managing system properties.
     */
    private final boolean loadSystemProperties;

    /**
     * The Source from where properties are actually loaded.
     */
    private Source source;

    // -------------------------------------------------------------------------

    /**
     * Simplified constructor that assumes that loadSystemProperties is true, so that System Properties are being loaded
     * with higher priority than the internal map.
     */
    public RaldanorProperties()
    {
        this(true);
    }

    /**
     * Build an empty properties object, loading the System Properties into it
     * if requested.
     *
     * @param loadSystemProperties
     *            whether the System Properties should be included in the final Properties object.
     */
    public RaldanorProperties(final boolean loadSystemProperties)
    {
        // The flag must be assigned first, because loadSystemProperties reads it.
        this.loadSystemProperties = loadSystemProperties;
        // load System Properties in the underlying map
        loadSystemProperties();
    }

    // -------------------------------------------------------------------------

    /**
     * Set a new source container for the properties. The source will be used for loading the internal map.
     *
     * @param source
     *            the new source container (cannot be null).
     * @throws IOException
     *             in case the new source cannot be loaded.
     */
    void setSource(final Source source) throws IOException
    {
        if (source == null) {
            throw new IllegalArgumentException("Null Source");
        }
        // The source is stored before loading. If loading throws, the source stays set and the map
        // keeps only what was read before the failure.
        this.source = source;
        loadProperties();
    }

    /**
     * Load the system properties into the internal map.
     */
    private void loadSystemProperties()
    {
        if (this.loadSystemProperties) {
            // System properties are added after the file's entries, so they overwrite the same
            // keys.
            properties.putAll(System.getProperties());
        }
    }

    /**
     * Load the properties.
     *
     * @throws IOException
     *             in case of problems in loading the properties.
     */
    private void loadProperties() throws IOException
    {
        // Clearing first makes keys removed from the source disappear on reload.
        properties.clear();
        final InputStream inputStream = source.getInputStream();
        try {
            properties.load(inputStream);
            loadSystemProperties();
        } finally {
            // The stream is closed even when loading fails.
            inputStream.close();
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Retrieve the value of a specific property, searching first the entries and the default properties and then the
     * system properties (if they haven't been overridden). If a search fails, and there's no sub-property, null is
     * returned.
     *
     * @param key
     *            the key to be searched
     *
     * @return the searched property. If no such property exists, and if property's real value contains no variables,
     *         search for property value without variables; if not even that exists, null is returned.
     */
    public String getProperty(final String key)
    {
        // EMPTY_PROPS acts as a marker that is compared by identity in the two-argument overload.
        return getProperty(key, RaldanorProperties.EMPTY_PROPS);
    }

    /**
     * Retrieve the value of a specific property, searching first the entries and the default properties and then the
     * system properties (if they haven't been overridden).
     *
     * This variant accepts a {@link Properties} argument from which additional values (not resolved by this object) can
     * be retrieved.
     *
     * @param key
     *            The key to be searched
     * @param extra
     *            Additional properties from which values can be retrieved
     *
     * @return the searched property. If no such property exists, and if property's real value contains no variables,
     *         search for property value without variables; if not even that exists, null is returned.
     */
    public synchronized String getProperty(final String key, final Properties extra)
    {
        // Check if needs to reload the properties
        reloadPropertiesIfNeeded();

        // Guard against null argument
        if (key == null) {
            return null;
        }

        // remember the lookup key
        String tmpKey = key;

        // just perform quick shortcut if appropriate
        if (!key.contains("${") && !key.contains("$(")) {
            // directly use this object values
            tmpKey = properties.getProperty(key, key);
            // if we haven't found anything, and no caller defaults were
            // provided, return immediately.
            if (key.equals(tmpKey) && extra == RaldanorProperties.EMPTY_PROPS) {
                // A missing key comes back as the key itself, so with no extra properties it
                // yields null. A property whose value equals its own key is treated as missing
                // too. When extra properties are given, a missing plain key is returned unchanged
                // instead.
                return null;
            }
        }

        // "$(...)" is expanded before "${...}". A key that contains placeholders is expanded as
        // text, so "${home}/x" returns home's value followed by "/x".
        return expandUsingDelimiter("${", '}', expandUsingDelimiter("$(", ')', tmpKey, extra), extra);
    }

    /**
     * Retrieve the value of a specific property, searching first the entries and the default properties and then the
     * system properties (if they haven't been overridden).
     *
     * @param key
     *            the key to be searched
     * @param defaultValue
     *            the default value to be used in case the searched parameter is not found
     *
     * @return the searched property, or the default value if such a property is not found
     */
    public String getProperty(final String key, final String defaultValue)
    {
        return getProperty(key, defaultValue, RaldanorProperties.EMPTY_PROPS);
    }

    /**
     * Retrieve the value of a specific property, searching first the entries and the default properties and then the
     * system properties (if they haven't been overridden).
     *
     * @param key
     *            the key to be searched
     * @param defaultValue
     *            the default value to be used in case the searched parameter is not found
     * @param extra
     *            Additional properties from which values can be retrieved
     *
     * @return the searched property, or the default value if such a property is not found
     */
    public String getProperty(final String key, final String defaultValue, final Properties extra)
    {
        String value = getProperty(key, extra);
        // A result equal to the key counts as not found and falls back to the default.
        if (value == null || value.equals(key))
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Return an Iterable Collection of property names (both parents and defaults included, if any). The collection does
     * not contain duplicated keys.
     *
     * @return the collection of property names managed by this {@link RaldanorProperties}.
     */
    public synchronized Iterable<String> propertyNames()
    {
        // Check if needs to reload the properties
        reloadPropertiesIfNeeded();

        // Only entries whose key and value are both Strings are listed.
        return properties.stringPropertyNames();
    }

    /**
     * Reload the properties from the Source if the Source indicates that was modified by an external event.
     */
    private void reloadPropertiesIfNeeded()
    {
        // If reloading fails, the previous entries are put back over whatever the failed load
        // left. Previous values win, and keys read only by the failed load remain.
        if (source != null && source.wasModified()) {
            final Properties backupProperties = new Properties();
            backupProperties.putAll(properties);
            try {
                loadProperties();
            } catch (final IOException e) {
                properties.putAll(backupProperties);
            }
        }
    }

    /**
     * Perform property expansion for the properties values. Embedded parameters' of type {@code ${...}} or {$(...)}
     * value is recursively expanded before using the same value to lookup properties.
     *
     * @param start
     *            one of "${" or "$("
     * @param end
     *            one of '}' or ')'
     * @param value
     *            the string containing the value
     *
     * @param extra
     *            Additional properties from which a value can be retrieved
     *
     * @return returns the string with all the references to properties replaced with the value of the corresponding
     *         properties
     */
    private String expandUsingDelimiter(final String start, final char end, final String value, final Properties extra)
    {
        if (value == null)
        {
            return null;
        }

        // Text with no start delimiter is returned unchanged.
        int p = value.indexOf(start, 0);
        if (p == -1)
        {
            return value;
        }

        final StringBuilder sb = new StringBuilder(value.length());
        final int max = value.length();
        int i = 0;
        while (p < max)
        {
            if (p > i)
            {
                sb.append(value.substring(i, p));
                i = p;
            }
            int pe = p;
            while ((pe < max) && (value.charAt(pe) != end))
            {
                pe++;
            }
            // An unterminated placeholder is copied verbatim: "a${b" stays "a${b".
            if (pe == max)
            {
                sb.append(value.substring(p, pe));
                break;
            }
            final String prop = value.substring(p + start.length(), pe);
            // "${/}" expands to the platform file separator.
            if (prop.equals("/"))
            {
                sb.append(File.separatorChar);
            }
            else
            {
                // Looks in this object first, then in extra. A name found in neither, or whose
                // value equals the name, is kept as a literal placeholder: "${x}" stays "${x}".
                String val = properties.getProperty(prop, prop);
                if (val.equals(prop))
                {
                    val = extra.getProperty(prop, prop);
                    if (val.equals(prop))
                    {
                        sb.append(start).append(val).append(end);
                    }
                    else
                    {
                        sb.append(val);
                    }
                }
                else
                {
                    sb.append(val);
                }
            }
            // Continues scanning after the closing delimiter.
            i = pe + 1;
            p = value.indexOf(start, i);

            if (p == -1)
            {
                if (i < max)
                {
                    sb.append(value.substring(i, max));
                }
                break;
            }
        }

        //Opportunistically perform another round of expansion if needed...
        final String result = sb.toString();
        // Expands again when substituted values brought in new placeholders. Expansion stops once
        // a round changes nothing, so unresolved placeholders remain.
        if (result.contains(start) && !result.equals(value))
        {
            return expandUsingDelimiter(start, end, result, extra);
        }
        return result;
    }

    // -------------------------------------------------------------------------
}
