/*
 * Builds a serializable description of one service option from its DOM element. The constructor
 * reads the id, label, extra and type attributes and works out an integer mode from the tag name
 * or the mode attribute. For list, radio and boolean types it collects the nested ef:option
 * elements as choices. The default value comes from those choices when there are any, and
 * otherwise from the element's trimmed first text. Public setters and getters then expose the
 * parsed state.
 */
package com.raldanor.rest.system.services;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OptionDescription implements Serializable {

    private static final long serialVersionUID = -8385902399663545506L;

    private static final String SELECTED = "selected";
    private static final String BOOLEAN = "boolean";
    private static final String RADIO = "radio";
    private static final String ENV = "env";
    private static final String INOUT = "inout";
    private static final String OUT = "out";
    private static final String IN = "in";
    private static final String MODE = "mode";
    private static final String MULTI = "multi";
    private static final String EXTRA = "extra";
    private static final String LIST = "list";

    /**
     * Codes held in the mode field: in is 0, out is 1, inout is 2 and env is 3.
     */
    private static final int MODE_IN = 0;
    private static final int MODE_OUT = 1;
    private static final int MODE_INOUT = 2;
    private static final int MODE_ENV = 3;

    private String id;
    private String label;
    private String extra;
    private String type;
    private int mode;
    /**
     * Starts empty so that an option with no choices and no text still reports "" rather than
     * null.
     */
    private String defaultValue = "";
    private ChoiceDescription[] choices;
    private boolean multi;

    /* (package visibility) */OptionDescription(final Element element) {
        setId(element.getAttribute("id"));
        setLabel(element.getAttribute("label"));
        setExtra(element.getAttribute(EXTRA));
        setType(element.getAttribute("type"));
        setMode(getMode(element));

        // getChoices may call setDefaultValue while it walks the choices, so the default is
        // already set before the text fallback below is considered.
        choices = getChoices(element);
        setChoices(choices);

        // The text fallback runs only when getChoices returned null, which covers other types and
        // choice types with no ef:option descendants.
        if (choices == null) {
            try {
                setDefaultValue(element.getFirstChild().getNodeValue().trim());
            } catch (final Exception exc) {
                setDefaultValue("");
            }
        }
        setMulti(Utils.isTrue(element.getAttribute(MULTI)));
    }

    /**
     * An ef:output-option tag always gives MODE_OUT, whatever its mode attribute says.
     */
    private int getMode(final Element element) {
        if ("ef:output-option".equals(element.getTagName())) {
            return MODE_OUT;
        } else {
            return getMode(element.getAttribute(MODE));
        }
    }

    /**
     * Matching is case-insensitive, and a void or unknown name falls back to MODE_IN; for example
     * "InOut" gives 2 and "bogus" gives 0.
     */
    private int getMode(final String modeName) {
        if (Utils.isVoid(modeName)) {
            return MODE_IN;
        } else if (modeName.equalsIgnoreCase(IN)) {
            return MODE_IN;
        } else if (modeName.equalsIgnoreCase(OUT)) {
            return MODE_OUT;
        } else if (modeName.equalsIgnoreCase(INOUT)) {
            return MODE_INOUT;
        } else if (modeName.equalsIgnoreCase(ENV)) {
            return MODE_ENV;
        } else {
            return MODE_IN;
        }
    }

    /**
     * The type check is case-sensitive, unlike the mode check. getElementsByTagName searches all
     * descendants, so ef:option elements at any depth become choices. It returns null rather than
     * an empty array, and the constructor relies on that null to fall back to text.
     */
    private ChoiceDescription[] getChoices(final Element element) {
        final String type = element.getAttribute("type");
        if (type.equals(LIST) || type.equals(RADIO) || type.equals(BOOLEAN)) {
            final NodeList nl = element.getElementsByTagName("ef:option");
            final int length = nl.getLength();
            if (length > 0) {
                final ChoiceDescription[] result = new ChoiceDescription[length];

                for (int i = 0; i < length; ++i) {
                    final Element elem = (Element) nl.item(i);

                    result[i] = createChoiceDescription(elem);
                    // lists default to their first choice unless one is selected
                    if (type.equals(LIST) && i == 0) {
                        setDefaultValue(result[0].getValue());
                    }
                    // A selected choice overrides the list's first-entry default. With choices a,
                    // b (selected) and c, the default is b. If several are selected, all get the
                    // flag and the last one is the default.
                    if (Utils.isTrue(elem.getAttribute(SELECTED))) {
                        setDefaultValue(result[i].getValue());
                        result[i].setSelected(true);
                    }
                }

                return result;
            }
        }
        return null;
    }

    /**
     * Supports two encodings. With a label attribute, the element text is the value. Otherwise,
     * with an id attribute, the id is the value and the text is the label. With neither attribute,
     * both stay "". The text is not trimmed here.
     */
    private ChoiceDescription createChoiceDescription(final Element elem) {
        String value = "";
        String label = "";

        if (elem.hasAttribute("label")) {
            label = elem.getAttribute("label");
            if (elem.getFirstChild() != null) {
                value = elem.getFirstChild().getNodeValue();
            }
        } else if (elem.hasAttribute("id")) {
            value = elem.getAttribute("id");
            if (elem.getFirstChild() != null) {
                label = elem.getFirstChild().getNodeValue();
            }
        }

        return new ChoiceDescription(value, label);
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setChoices(final ChoiceDescription[] choices) {
        this.choices = choices;
    }

    public void setMulti(final boolean multi) {
        this.multi = multi;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getType() {
        return this.type;
    }

    public int getMode() {
        return this.mode;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public ChoiceDescription[] getChoices() {
        return this.choices;
    }

    public boolean isMulti() {
        return this.multi;
    }

}
