package com.raldanor.common.utils.xml;

/**
 * Element and attribute names for service definition documents. Tag values carry their prefix, for
 * example "ef:agent" or "efactions:open", while attribute names such as "id" and "sdf-ref" have
 * none.
 */
public final class SdfConstants {

    // -- Service Definition.
    /* Agent tag definition */
    public static final String AGENT_TAG = "ef:agent";

    /* Embed tag definition */
    public static final String EMBED_TAG = "ef:embed";

    /* ef:with-option */
    public static final String WITH_OPTION_TAG = "ef:with-option";

    /* Folder tag definition */
    public static final String FOLDER_TAG = "ef:folder";

    /* Name tag definition */
    public static final String NAME_TAG = "ef:name";

    /* Info tag definition */
    public static final String INFO_TAG = "ef:info";

    /* Option tag definition */
    public static final String OPTION_TAG = "ef:option";

    /* Service tag definition */
    public static final String SERVICE_TAG = "ef:service";

    /* Output tag definition */
    public static final String OUTPUT_TAG = "ef:output";

    /* id attribute */
    public static final String ID_ATTR = "id";

    /* uri attribute */
    public static final String URI_ATTR = "uri";

    /* variable attribute */
    public static final String VARIABLE_ATTR = "variable";

    // -- Service Provider.
    /**
     * The service provider element
     */
    public static final String SERVICE_PROVIDER_TAG = "ef:service-provider";

    /**
     * The type of service provider
     */
    public static final String SERVICE_PROVIDER_TYPE_ATTR = "type";

    /**
     * The plugin that implements the service provider
     */
    public static final String SERVICE_PROVIDER_PLUGIN_ATTR = "plugin";

    /**
     * ef service link tag definition
     */
    public static final String EFSERVICE_LINK_LIST_TAG = "ef:service-link-list";

    /**
     * ef actions open link tag definition
     */
    public static final String EFACTIONS_OPEN_TAG = "efactions:open";

    /**
     * sdf-ref attribute of the ef actions open link tag
     */
    public static final String EFACTIONS_OPEN_SDF_REF_ATTR = "sdf-ref";

    /**
     * Constants holder, not to be instantiated.
     */
    private SdfConstants() {
    }
}
