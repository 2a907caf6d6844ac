/*
 * Compares one looked-up string with a configured value. init reads the id, value and
 * casesensitive attributes, and it must run before evaluate. evaluate asks the subclass's getValue
 * for the current value of id and compares it either exactly or ignoring case. Subclasses also get
 * getCurrentProperties, a Properties snapshot of the current user's names, the user's session
 * settings and the EC2 flag, which they pass to Utils.expand together with the key.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;

import java.util.Map;
import java.util.Properties;

abstract class AbstractStringMatcher implements StringMatcher {

    private String key;

    private String value;

    /**
     * Stays true unless init reads a casesensitive attribute that says otherwise.
     */
    private boolean isCaseSensitive = true;

    private boolean isInited;

    @Override
    public void init(final Map<String, String> attributes) {
        key = attributes.get("id");
        if (Utils.isVoid(key)) {
            throw new Error("Null id");
        }

        value = attributes.get("value");
        if (value == null) {
            throw new Error("Null value");
        }

        // A missing attribute means case-sensitive; Boolean.valueOf ignores case, so "TRUE" gives
        // true while "yes" or "1" give false.
        final String caseSensitive = attributes.get("casesensitive");
        isCaseSensitive = caseSensitive == null || Boolean.valueOf(caseSensitive);

        isInited = true;
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public boolean evaluate() {
        if (!isInited) {
            throw new Error("Must initialize matcher before using it");
        }
        // Logged under the concrete subclass's class, since getLog uses getClass.
        final String val = getValue(key);
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("'%s' is associated to '%s'", key, val));
        }
        // init never leaves value null, so a null val from the lookup simply yields false.
        return (isCaseSensitive) ? value.equals(val) :
                                   value.equalsIgnoreCase(val);
    }

    protected abstract String description();

    @Override
    public String toString() {
        return String.format("%s['%s' is associated to '%s']",
            description(), key, value);
    }

    protected Properties getCurrentProperties() {
        final Properties properties = new Properties();
        // Order matters: session settings are added after EF_USER and EF_LOGIN_NAME, and the EC2
        // flag comes last, so a later entry with the same name overwrites an earlier one.
        addUserTo(properties);
        addIsRunningOnEc2To(properties);
        return properties;
    }

    private void addIsRunningOnEc2To(final Properties properties) {
        properties.setProperty("EF_RUNNING_ON_EC2", 
                String.valueOf(getRaldaNorContext().isRunningOnEc2()));
    }

    RaldaNorContext getRaldaNorContext() {
        return Utils.locate(RaldaNorContext.class);
    }

    private void addUserTo(final Properties properties) {
        final User user = getUser();
        // Properties rejects null values, so each name is checked before it is set.
        if (user != null) {
            if (user.getUsername() != null) {
                properties.setProperty("EF_USER", user.getUsername());
            }
            if (user.getLoginName() != null) {
                properties.setProperty("EF_LOGIN_NAME", user.getLoginName());
            }
            addTo(user.getSessionSettings(), properties);
        }
    }

    /**
     * Package-private and non-final, like getRaldaNorContext, so a subclass in this package can
     * replace the lookup.
     */
    User getUser() {
        return ContextUtils.getContext().getUser();
    }

    protected void addTo(final Map<String, SessionValue> sessionSettings, final Properties properties) {
        for (final Map.Entry<String, SessionValue> entry : sessionSettings.entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue().toString());
        }
    }

}
