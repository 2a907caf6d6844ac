package com.raldanor.common.utils;

/**
 * Escapes a string for use inside a double-quoted shell word.
 */
public final class ShellEscape
{
    private ShellEscape()
    {
    }

    public static String escape(final String value)
    {
        // A null value throws NullPointerException here.
        final StringBuilder sb = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            // These characters stay special inside double quotes; a$b becomes a\$b.
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
