package com.raldanor.server.authorization.os;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The Class TagSignatureStruct.
 */
class TagSignatureStruct implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 3546632421458684917L;

	/** The Constant SIGNATURE_ID_ATTR. */
	final static String SIGNATURE_ID_ATTR = "id";

	/** The Constant SIGNATURE_LABEL_ATTR. */
	final static String SIGNATURE_LABEL_ATTR = "label";

	/** The Constant SIGNATURE_TYPE_ATTR. */
	final static String SIGNATURE_TYPE_ATTR = "type";

	/** The Constant DEFAULT_TYPE. */
	final static String DEFAULT_TYPE = "text";

	/** The id. */
	private String id = "";

	/** The label. */
	private String label = "";

	/** The type. */
	private String type = "";

	/**
	 * Instantiates a new tag signature struct from an ef:signature element.
	 *
	 * @param e the element
	 */
	TagSignatureStruct(Element e) {
		// Fields are set only for an element named ef:signature, ignoring case; anything else
		// keeps all three as "". Missing attributes read as "" in DOM, so type becomes "" rather
		// than DEFAULT_TYPE.
		if (e.getNodeName().equalsIgnoreCase(
				FlexibleOperatingSystemAuthorizationService.SIGNATURE_TAG)) {
			set(e.getAttribute(SIGNATURE_ID_ATTR),
					e.getAttribute(SIGNATURE_LABEL_ATTR),
					e.getAttribute(SIGNATURE_TYPE_ATTR));
		}
	}

	/**
	 * Instantiates a new tag signature struct with a default type
	 *
	 * @param id the id
	 * @param label the label
	 */
	TagSignatureStruct(String id, String label) {
		// The default "text" applies only through this constructor.
		this(id, label, DEFAULT_TYPE);
	}

	/**
	 * Instantiates a new tag signature struct with a user specified type.
	 *
	 * @param id the id
	 * @param label the label
	 * @param type the type
	 */
	TagSignatureStruct(String id, String label, String type) {
		set(id, label, type);
	}

	/**
	 * Sets the fields.
	 *
	 * @param id the id
	 * @param label the label
	 * @param type the type
	 */
	void set(String id, String label, String type) {
		// Values are stored as given, nulls included.
		this.id = id;
		this.label = label;
		this.type = type;

	}

	/**
	 * Gets the identifier.
	 * 
	 * @return the identifier
	 */
	protected String id() {
		return id;
	};

	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	protected String label() {
		return label;
	};

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	protected String type() {
		return type;
	};
}
