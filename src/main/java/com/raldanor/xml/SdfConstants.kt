/*
 * String constants for qualified element names, which carry their ef: or efactions: prefix, and
 * for unprefixed attribute names. Because the prefix is part of each value, these strings equal
 * qualified names only when a document uses exactly these prefixes.
 */
package com.raldanor.xml

object SdfConstants {
    const val AGENT_TAG = "ef:agent"
    const val EMBED_TAG = "ef:embed"
    const val WITH_OPTION_TAG = "ef:with-option"
    const val FOLDER_TAG = "ef:folder"
    const val NAME_TAG = "ef:name"
    const val INFO_TAG = "ef:info"
    const val OPTION_TAG = "ef:option"
    const val SERVICE_TAG = "ef:service"
    const val OUTPUT_TAG = "ef:output"
    const val ID_ATTR = "id"
    const val URI_ATTR = "uri"
    const val VARIABLE_ATTR = "variable"

    const val SERVICE_PROVIDER_TAG = "ef:service-provider"
    const val SERVICE_PROVIDER_TYPE_ATTR = "type"
    const val SERVICE_PROVIDER_PLUGIN_ATTR = "plugin"

    const val EFSERVICE_LINK_LIST_TAG = "ef:service-link-list"

    const val EFACTIONS_OPEN_TAG = "efactions:open"
    const val EFACTIONS_OPEN_SDF_REF_ATTR = "sdf-ref"
}
