/*
 * Names the kind of upload client and maps a name to it without regard to case.
 */
package com.raldanor.server.upload;

/**
 * The type of client currently issuing upload commands.
 */
enum ClientType
{
    FineUploader;

    /**
     * Example: "fineuploader" or "FINEUPLOADER" gives FineUploader, and any other name, including
     * null, gives defaultValue.
     */
    static ClientType valueOfIgnoreCase (final String name,
                                         final ClientType defaultValue)
    {
        return valueOfIgnoreCase(ClientType.class, name, defaultValue);
    }

    private static <T extends Enum<T>> T valueOfIgnoreCase (
        final Class<T> theEnum,
        final String name)
    {
        for (final T enumValue : theEnum.getEnumConstants()) {
            if (enumValue.name().equalsIgnoreCase(name)) { return enumValue; }
        }

        // This strict variant fails when nothing matches instead of falling back.
        throw new IllegalArgumentException(String.format("No enum value '%s' in Enum %s",
                                                         name,
                                                         theEnum.getName()));
    }

    private static <T extends Enum<T>> T valueOfIgnoreCase (
        final Class<T> theEnum,
        final String name,
        final T defaultValue)
    {
        for (final T enumValue : theEnum.getEnumConstants()) {
            if (enumValue.name().equalsIgnoreCase(name)) { return enumValue; }
        }

        // Also reached for null names, since equalsIgnoreCase returns false for null.
        return defaultValue;
    }
}
