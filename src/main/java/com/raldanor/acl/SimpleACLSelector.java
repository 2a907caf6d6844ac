package com.raldanor.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple ACL selector: picks ACL names, each optionally followed by bracketed arguments,
 * from a list separated by commas, semicolons or whitespace.
 */
class SimpleACLSelector extends ACLSelector {

    static final String DELIM_CHARS = "," + ";" + " " + "\t" + "\n" + "\r" + "\f"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    static final Pattern SINGLE_ACL_MATCHER = Pattern.compile( "[\\w-.]+(?:\\[[\\w-.:,\\s]*\\])?" ); //$NON-NLS-1$
    /**
     * One or more ACL names, each followed by any run of commas, semicolons or whitespace.
     * Separators are not allowed before the first name.
     */
    static final Pattern ACL_PATTERN_MATCHER = Pattern.compile( "(?:" + SINGLE_ACL_MATCHER + "[,;\\s]*)+" ); //$NON-NLS-1$ //$NON-NLS-2$

    @Override
    List<String> select( String pattern ) {

        // Never null: null or invalid input yields an empty list.
        final List<String> aclList = new ArrayList<String>();

        if( pattern != null ) {

            getLog().debug( "pattern (" + pattern + ")" ); //$NON-NLS-1$ //$NON-NLS-2$

            // The whole string must parse as a list before any name is taken from it. For example,
            // "a, b[x:y]" gives ["a", "b[x:y]"], while "a, !b" is rejected whole and gives an
            // empty list rather than just "a". An empty string also fails here.
            if( isValidPattern( pattern ) ) {
                final Matcher matcher = SINGLE_ACL_MATCHER.matcher( pattern );
                while( matcher.find() ) {
                    aclList.add( matcher.group() );
                }
            } else {
                getLog().error( "Select pattern (" + pattern + ") is not valid" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return aclList;
    }

    private boolean isValidPattern( String pattern ) {
        final Matcher matcher = ACL_PATTERN_MATCHER.matcher( pattern );
        boolean isValid = false;
        if( matcher.find() ) {
            // find() may start past index 0, so equal lengths mean the match covers the whole
            // input. A leading separator, as in " a", therefore fails.
            isValid = ( matcher.group().length() == pattern.length() );
        }
        return isValid;
    }

    @Override
    public String toString() {
        return "SimpleACLSelector"; //$NON-NLS-1$
    }
}
