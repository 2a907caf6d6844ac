package com.raldanor.util

interface RaldaNorProperties {

    /**
     * Returns the property associated with the [key] passed.
     */
    fun <Value> requiredProperty(key: EfProperty<Value>): Value

    /**
     * Returns the property associated with the [key] passed.
     * If the property is missing the function returns [null]
     */
    fun <Value> optionalProperty(key: EfProperty<Value>): Value?

    /**
     * Returns the property associated with the [key] passed, otherwise [defaultValue]
     */
    fun <Value> property(key: EfProperty<Value>, defaultValue: Value): Value =
        optionalProperty(key) ?: defaultValue

    interface EfProperty<Value> {
        val key: Value
    }

    /**
     * Each constant's key is its explicit argument, else its own name, e.g. EF_ROOT is looked up
     * as "EF_ROOT", EF_TMP_DIR as "ef.tmp.dir".
     */
    enum class Strings(key: String? = null) : EfProperty<String> {
        EF_ROOT,

        EF_SPOOLER_DIR,

        EF_TMP_DIR("ef.tmp.dir");

        // Falls back to the constant's name when no explicit key is given
        override val key: String = key ?: name
    }
}
